/*
 * Holds a list of move records and prints a compact summary of how many it contains.
 */
package com.telrevel.newwell.droid.shared.dao.suunto;

import java.util.List;

public class NWMovesDTO {

	private List<NWMoveDTO> moves;

	public NWMovesDTO() {
	}

	public NWMovesDTO(List<NWMoveDTO> moves) {
		this.moves = moves;
	}

	public List<NWMoveDTO> getMoves() {
		return moves;
	}

	public void setMoves(List<NWMoveDTO> moves) {
		this.moves = moves;
	}

	@Override
	public String toString() {
		// For three moves this yields "NWMovesDTO[3]"; a null list prints "NWMovesDTO[null]"
		// instead of throwing.
		StringBuilder buf = new StringBuilder("NWMovesDTO[");
		buf.append(getMoves() != null ? getMoves().size() : "null")
				.append("]");
		return buf.toString();
	}
}
