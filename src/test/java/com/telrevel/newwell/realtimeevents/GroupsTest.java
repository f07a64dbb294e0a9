/*
 * Exercises the group screens against the stub server: listing, following, leaving, creating,
 * joining public groups, inviting, managing members and answering invitations. Each test starts
 * from fresh server data, logs in, and opens the group-change screen from the main menu. Other
 * screens are opened from there with Host.launch and closed with Host.finish or Host.back, which
 * hand their results back. Some steps switch the static NetworkManager credentials to a second
 * account and must switch them back before the screens make further calls.
 */
package com.telrevel.newwell.realtimeevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.telrevel.newwell.droid.shared.dao.Group;
import com.telrevel.newwell.droid.shared.dao.GroupDTO;
import com.telrevel.newwell.droid.shared.dao.InvitationDTO;
import com.telrevel.newwell.droid.shared.dao.User;
import com.telrevel.newwell.droid.shared.network.NetworkManager;
import com.telrevel.newwell.realtimeevents.groups.CreateGroupActivity;
import com.telrevel.newwell.realtimeevents.groups.CreateInvitationActivity;
import com.telrevel.newwell.realtimeevents.groups.GroupChangeActivity;
import com.telrevel.newwell.realtimeevents.groups.JoinGroupActivity;
import com.telrevel.newwell.realtimeevents.groups.ManageGroupActivity;
import com.telrevel.newwell.realtimeevents.groups.ViewGroupInvitationsActivity;
import com.telrevel.newwell.realtimeevents.groups.ViewInvitationActivity;
import com.telrevel.newwell.realtimeevents.groups.ViewPublicGroupsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
	private NewwellRealtimeEventsMainActivity main;
	private GroupChangeActivity groups;

	@Before
	public void setUp() throws Exception {
		Host.start();
		main = Host.login("anna", "anna123");
		main.onOptionsItemSelected(new RoboMenuItem(R.id.change_group));
		groups = Host.launch(main);
	}

	/**
	 * Clicks a row through the list's item listener, passing a null view and the position as id,
	 * so listeners get no view here.
	 */
	private static void pick(Activity activity, int listId, int position) {
		ListView list = (ListView) activity.findViewById(listId);
		list.performItemClick(null, position, position);
	}

	/**
	 * Reads the adapter's items as names: a Group's name, a User's first name, and otherwise the
	 * item is cast to GroupDTO, so any other item type throws ClassCastException.
	 */
	private static List<String> rows(Activity activity, int listId) {
		Adapter adapter = ((ListView) activity.findViewById(listId)).getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			names.add(item instanceof Group ? ((Group) item).getName()
				: item instanceof User ? ((User) item).getFirstName() : ((GroupDTO) item).getName());
		}
		return names;
	}

	/**
	 * Names of the visible group buttons in a fixed order, joined by single spaces; empty when
	 * none shows, and "invitations leave" when only those two show.
	 */
	private String buttons() {
		String shown = "";
		int[] ids = {R.id.button_view_invitations, R.id.button_invite_to_group, R.id.button_leave_group, R.id.button_manage_group};
		String[] names = {"invitations", "invite", "leave", "manage"};
		for (int i = 0; i < ids.length; i++) {
			if (groups.findViewById(ids[i]).getVisibility() == View.VISIBLE) {
				shown += names[i] + " ";
			}
		}
		return shown.trim();
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	@Test
	public void choosingAGroupChangesTheFollowedGroupOfMain() {
		// the primary group (publicity 0) is not listed
		assertEquals(Arrays.asList("Morning Run", "Open Cycling", "Helsinki City Run", "Live Map"), rows(groups, R.id.groups_list));
		// Row 0 is group 3; after Back the app follows that group and holds its two competitors.
		pick(groups, R.id.groups_list, 0);
		Host.back(groups);
		assertEquals(Integer.valueOf(3), Host.app().getFollowedGroup());
		assertEquals(2, Host.app().getGroupById(3).getCompetitors().size());
	}

	@Test
	public void buttonsFollowOwnershipAndPublicity() {
		// With no row picked, only the invitations button shows.
		assertEquals("invitations", buttons());
		// Each pick shows the buttons that the picked group's ownership and publicity allow:
		// invite and manage for rows 0 and 1, nothing extra for row 2, and leave for row 3.
		pick(groups, R.id.groups_list, 0);
		assertEquals("invitations invite manage", buttons());
		pick(groups, R.id.groups_list, 1);
		assertEquals("invitations invite manage", buttons());
		pick(groups, R.id.groups_list, 2);
		assertEquals("invitations", buttons());
		pick(groups, R.id.groups_list, 3);
		assertEquals("invitations leave", buttons());
		// Picking the chosen row again clears the choice, so nothing is followed and the buttons
		// go back to their first state.
		pick(groups, R.id.groups_list, 3);
		assertNull(Host.app().getFollowedGroup());
		assertEquals("invitations", buttons());
	}

	@Test
	public void leaveGroup() {
		pick(groups, R.id.groups_list, 3);
		// Row 3 is group 7; leaving drops it from the app and the list, and the followed group
		// falls back to 1.
		click(groups, R.id.button_leave_group);
		assertEquals("You left the group", ShadowToast.getTextOfLatestToast());
		assertNull(Host.app().getGroupById(7));
		assertEquals(Integer.valueOf(1), Host.app().getFollowedGroup());
		assertFalse(rows(groups, R.id.groups_list).contains("Live Map"));
	}

	@Test
	public void leavingTheOnlyGroupLeavesNoneFollowed() {
		// elsewhere Anna deleted her own groups and Pekka removed her from his race
		for (int id : new int[] {1, 3, 5}) {
			// The deletions go straight through DataManager, so the open list still shows its old
			// rows and row 3 is still group 7.
			assertTrue(DataManager.sendDeleteGroup(id));
		}
		// Acts as the second account to remove user 1 from group 6, then restores the first
		// account before the screens make calls.
		NetworkManager.setUsername("pekka");
		NetworkManager.setPassword("pekka123");
		assertTrue(DataManager.sendRemoveUserFromGroup(6, 1));
		NetworkManager.setUsername("anna");
		NetworkManager.setPassword("anna123");

		// With group 7 the only one left, leaving it leaves followed group 0 and an empty list.
		pick(groups, R.id.groups_list, 3);
		click(groups, R.id.button_leave_group);
		assertEquals(Integer.valueOf(0), Host.app().getFollowedGroup());
		assertEquals(0, rows(groups, R.id.groups_list).size());
	}

	@Test
	public void createGroupValidatesNameAndDescription() {
		groups.onOptionsItemSelected(new RoboMenuItem(R.id.show_create_group));
		CreateGroupActivity create = Host.launch(groups);
		// With both fields empty, a single toast lists both errors in field order.
		click(create, R.id.create_group);
		assertEquals("The following errors were found:\nGroup name cannot be empty\nGroup description cannot be empty",
			ShadowToast.getTextOfLatestToast());
		((TextView) create.findViewById(R.id.group_name)).setText(" Evening Swim ");
		((TextView) create.findViewById(R.id.group_description)).setText("  ");
		// A name padded with spaces passes, but a description of only spaces still counts as
		// empty, and the screen stays open.
		click(create, R.id.create_group);
		assertEquals("The following errors were found:\nGroup description cannot be empty", ShadowToast.getTextOfLatestToast());
		assertFalse(create.isFinishing());

		((TextView) create.findViewById(R.id.group_description)).setText("Tuesdays");
		((CheckBox) create.findViewById(R.id.group_publicity)).setChecked(true);
		// With valid fields and publicity checked, the group is saved as public (2), owned by user
		// 1, and the screen finishes.
		click(create, R.id.create_group);
		assertTrue(create.isFinishing());
		Host.finish(create);
		// The name shows trimmed once the result reaches the group screen.
		assertTrue(rows(groups, R.id.groups_list).contains("Evening Swim"));
		// The new group is expected to be the last in the app's group list.
		Group created = Host.app().getGroups().get(Host.app().getGroups().size() - 1);
		assertEquals(Integer.valueOf(2), created.getPublic1());
		assertEquals(Integer.valueOf(1), created.getOwnerId());
	}

	@Test
	public void joinPublicGroup() {
		groups.onOptionsItemSelected(new RoboMenuItem(R.id.view_public_groups));
		ViewPublicGroupsActivity browse = Host.launch(groups);
		// Only City Trail is offered, and the join button stays disabled until a row is picked.
		assertEquals(Arrays.asList("City Trail"), rows(browse, R.id.public_groups_list));
		assertFalse(browse.findViewById(R.id.button_join_public_group).isEnabled());
		pick(browse, R.id.public_groups_list, 0);
		assertTrue(browse.findViewById(R.id.button_join_public_group).isEnabled());
		// a refresh that the server refuses keeps the groups shown
		NetworkManager.setPassword("wrong");
		// The wrong password makes the refresh fail; the join that follows still uses the row
		// picked before it.
		click(browse, R.id.button_refresh_public_groups);
		NetworkManager.setPassword("anna123");
		click(browse, R.id.button_join_public_group);
		JoinGroupActivity join = Host.launch(browse);
		assertEquals("Trail runs around the city, everyone welcome",
			((TextView) join.findViewById(R.id.join_group_description)).getText().toString());
		click(join, R.id.button_join_group);
		Host.finish(join);
		// After the join screen closes, the app holds group 4.
		assertNotNull(Host.app().getGroupById(4));
	}

	@Test
	public void ownerInvitesRemovesMemberAndDeletesGroup() {
		pick(groups, R.id.groups_list, 0);
		click(groups, R.id.button_invite_to_group);
		CreateInvitationActivity invite = Host.launch(groups);
		((TextView) invite.findViewById(R.id.textview_invite_username)).setText("pekk");
		// An unknown username sends nothing and keeps the screen open.
		click(invite, R.id.button_send_invitation);
		assertFalse(invite.isFinishing());
		((TextView) invite.findViewById(R.id.textview_invite_username)).setText("pekka");
		((TextView) invite.findViewById(R.id.textview_create_free_text)).setText("Come run");
		click(invite, R.id.button_send_invitation);
		Host.finish(invite);
		assertEquals("Invitation sent", ShadowToast.getTextOfLatestToast());
		// Reads the invitation as the second account to check that the group name and free text
		// arrived, then switches back.
		NetworkManager.setUsername("pekka");
		NetworkManager.setPassword("pekka123");
		InvitationDTO received = DataManager.getInvitations().get(0);
		assertEquals("Morning Run", received.getGroupName());
		assertEquals("Come run", received.getFreetext());
		NetworkManager.setUsername("anna");
		NetworkManager.setPassword("anna123");

		// Manage opens for group 3, the row still picked.
		click(groups, R.id.button_manage_group);
		ManageGroupActivity manage = Host.launch(groups);
		assertEquals(Arrays.asList("Anna", "Mikko"), rows(manage, R.id.group_members_list));
		// The owner's own row cannot be kicked; another member's row can.
		pick(manage, R.id.group_members_list, 0);
		assertFalse(manage.findViewById(R.id.button_manage_group_kick_user).isEnabled());
		pick(manage, R.id.group_members_list, 1);
		assertTrue(manage.findViewById(R.id.button_manage_group_kick_user).isEnabled());
		click(manage, R.id.button_manage_group_kick_user);
		assertEquals(Arrays.asList("Anna"), rows(manage, R.id.group_members_list));
		// The server's member list confirms the kick, not only the screen.
		assertEquals(1, DataManager.getUsers(3).size());
		// Deleting finishes the screen; the app then drops group 3 and follows nothing.
		click(manage, R.id.button_manage_group_delete_group);
		Host.finish(manage);
		assertNull(Host.app().getGroupById(3));
		assertNull(Host.app().getFollowedGroup());
		assertFalse(rows(groups, R.id.groups_list).contains("Morning Run"));
	}

	/**
	 * Kept so a test can finish the list screen after the invitation screen has closed.
	 */
	private ViewGroupInvitationsActivity invitations;

	/**
	 * Opens the invitation list and then its first invitation; the caller finishes both, the
	 * invitation first, so each result reaches its own parent.
	 */
	private ViewInvitationActivity openInvitation() {
		click(groups, R.id.button_view_invitations);
		invitations = Host.launch(groups);
		pick(invitations, R.id.list_invitations, 0);
		return Host.launch(invitations);
	}

	@Test
	public void acceptInvitationJoinsGroup() {
		ViewInvitationActivity answer = openInvitation();
		assertEquals("Trail Crew", ((TextView) answer.findViewById(R.id.textview_group_name)).getText().toString());
		// The inviter is shown by first and last name.
		assertEquals("Pekka Mäkinen", ((TextView) answer.findViewById(R.id.textview_inviter_name)).getText().toString());
		// Accepting joins the group, which appears in the list once both screens are finished.
		click(answer, R.id.button_accept_invitation);
		Host.finish(answer);
		Host.finish(invitations);
		assertTrue(rows(groups, R.id.groups_list).contains("Trail Crew"));
		// After returning from the invitation, no group button is visible.
		assertEquals("", buttons());
	}

	@Test
	public void declineInvitationEndsItWithoutJoining() {
		ViewInvitationActivity answer = openInvitation();
		// Declining ends the invitation: group 8 is not joined, and the server lists no
		// invitations left.
		click(answer, R.id.button_decline_invitation);
		Host.finish(answer);
		Host.finish(invitations);
		assertNull(Host.app().getGroupById(8));
		assertEquals(0, DataManager.getInvitations().size());
	}
}
