/*
 * Tests the message screen opened from the main screen's menu: which messages it lists in private
 * and group mode, how MessageUpdater's polling brings in a newly sent message, and how
 * SendMessageActivity picks a receiver and refuses empty text. setUp logs in as anna and opens the
 * screen, and tearDown pauses it so polling stops. shown and header read the list through its
 * adapter.
 */
package com.telrevel.newwell.realtimeevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telrevel.newwell.droid.shared.dao.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	private MessageActivity messages;

	@Before
	public void setUp() throws Exception {
		Host.start();
		NewwellRealtimeEventsMainActivity main = Host.login("anna", "anna123");
		main.onOptionsItemSelected(new RoboMenuItem(R.id.view_messages));
		messages = Host.launch(main);
	}

	@After
	public void tearDown() {
		// leaving the screen stops MessageUpdater's timer
		new Instrumentation().callActivityOnPause(messages);
	}

	/**
	 * Collects the content of each adapter item in list order.
	 */
	private List<String> shown() {
		ListView list = (ListView) messages.findViewById(R.id.messages_list);
		List<String> contents = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			contents.add(((Message) list.getAdapter().getItem(i)).getContent());
		}
		return contents;
	}

	private String header(int position) {
		ListView list = (ListView) messages.findViewById(R.id.messages_list);
		// Builds a fresh row view and reads its sender line, which starts with sender and
		// receiver.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.message_from)).getText().toString();
	}

	private SendMessageActivity openSend() {
		messages.onOptionsItemSelected(new RoboMenuItem(R.id.send_message));
		return Host.launch(messages);
	}

	@Test
	public void showsLastFourDaysByModeAndPollsSentMessage() throws Exception {
		// private mode first; the private message of 5.5 days ago is outside the window
		assertEquals(Arrays.asList("Bring the new HR belt, I'll set it up."), shown());
		// A private message header names the sender, then the receiver, followed by CR LF.
		assertTrue(header(0).startsWith("Mikko Korhonen - Anna Virtanen\r\n"));
		messages.findViewById(R.id.button_group_messages).performClick();
		assertEquals(Arrays.asList("Anyone up for intervals on Thursday?", "Count me in, 6 pm at the stadium.",
			"Great pace yesterday, everyone!"), shown());
		assertTrue(header(0).startsWith("Mikko Korhonen - To all"));

		SendMessageActivity send = openSend();
		((EditText) send.findViewById(R.id.message_edit)).setText("  Tempo run at 7  ");
		send.findViewById(R.id.button_send_message).performClick();
		assertTrue(send.isFinishing());
		Host.finish(send);

		// MessageUpdater polls every 10 s and hands the new message to the list
		long deadline = System.currentTimeMillis() + 12000;
		while (shown().size() < 4 && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
			Host.idle();
		}
		assertEquals("Tempo run at 7", shown().get(3));
		messages.findViewById(R.id.button_private_messages).performClick();
		// The group message just sent stays out of the private list, which still holds its one
		// message.
		assertEquals(1, shown().size());
	}

	@Test
	public void sendsToOneMemberAndRefusesEmptyMessage() {
		SendMessageActivity send = openSend();
		Spinner receiver = (Spinner) send.findViewById(R.id.message_receiver_spinner);
		EditText edit = (EditText) send.findViewById(R.id.message_edit);
		// Four entries: To all first, then the group's members, with Mikko at position 2.
		assertEquals(4, receiver.getCount());
		assertEquals("To all", receiver.getItemAtPosition(0));
		assertEquals("Korhonen, Mikko", receiver.getItemAtPosition(2));

		edit.setText("draft");
		send.findViewById(R.id.button_clear_fields).performClick();
		assertEquals("", edit.getText().toString());
		// Text made only of blanks is refused: the screen stays open and a toast reports the
		// failure.
		edit.setText("   ");
		send.findViewById(R.id.button_send_message).performClick();
		assertFalse(send.isFinishing());
		assertEquals("Failed to send the message", ShadowToast.getTextOfLatestToast());

		receiver.setSelection(2);
		edit.setText("See you");
		send.findViewById(R.id.button_send_message).performClick();
		assertTrue(send.isFinishing());
		Host.finish(send);
		// Going back one minute limits the query to messages sent during this test; a null group
		// gives the private ones, and group 1 gives none.
		Date since = new Date(System.currentTimeMillis() - 60000);
		List<Message> mine = DataManager.getMessages(null, since);
		assertEquals(1, mine.size());
		assertEquals("See you", mine.get(0).getContent());
		assertEquals("Mikko", mine.get(0).getReceiverFirstName());
		assertEquals(0, DataManager.getMessages(1, since).size());

		// the next opening preselects the last receiver
		assertEquals(2, ((Spinner) openSend().findViewById(R.id.message_receiver_spinner)).getSelectedItemPosition());
	}
}
