import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 13: Tell a Friend, from the prompt through the phone-number Form to the outbox, and its other ends. */
public class SmsTest {
	/** The text goes to the number typed into the Form; the "sent" page leads back to the menu. */
	@Test
	public void messageIsSentToTheNumberTyped() throws Exception {
		final ByteArrayOutputStream outbox = new ByteArrayOutputStream();
		final PrintStream out = System.out;
		// The sent message shows up only on standard output, so the test reads it there. Autoflush
		// makes it visible as soon as it is printed.
		System.setOut(new PrintStream(outbox, true));
		try {
			final Phone phone = toForm();
			send(phone, "5551234", "sendCommand");
			waitPage(phone, 3);
			phone.paint();
			// The text sent is the game's text 69, after the number it went to.
			assertTrue(outbox.toString().contains("SMS to 5551234: " + MenuJobsTest.text(phone, 69)));
			phone.keys(Phone.LEFT_SOFT);
			MenuJobsTest.waitScreen(phone, 2);
		} finally {
			// Restored even on failure, so later tests print to the console again.
			System.setOut(out);
		}
	}

	/** An empty number asks for one and goes back to the Form; a refused number reports the failure; cancel and back leave. */
	@Test
	public void emptyRefusedAndCancelledMessagesLeadBack() throws Exception {
		final Phone phone = toForm();
		send(phone, "", "sendCommand");
		waitPage(phone, 5);
		phone.keys(Phone.LEFT_SOFT);
		// A number with '*' is refused: page 4, not the sent page.
		send(phone, "12*3", "sendCommand");
		waitPage(phone, 4);
		phone.keys(Phone.LEFT_SOFT);
		MenuJobsTest.waitScreen(phone, 2);
		MenuJobsTest.pick(phone, 6);
		waitPage(phone, 0);
		// Right soft on the prompt leaves without reaching the Form.
		phone.keys(Phone.RIGHT_SOFT);
		MenuJobsTest.waitScreen(phone, 2);
		MenuJobsTest.pick(phone, 6);
		waitPage(phone, 0);
		phone.keys(Phone.LEFT_SOFT);
		send(phone, "5551234", "cancelCommand");
		MenuJobsTest.waitScreen(phone, 2);
	}

	/** The main menu's Tell a Friend item, its prompt confirmed. */
	private static Phone toForm() throws Exception {
		final Phone phone = MenuJobsTest.start();
		MenuJobsTest.toMainMenu(phone);
		MenuJobsTest.pick(phone, 6);
		waitPage(phone, 0);
		phone.paint();
		phone.keys(Phone.LEFT_SOFT);
		return phone;
	}

	/** Waits for the Form, types the number and fires its command as the phone does. */
	private static void send(Phone phone, String number, String command) throws Exception {
		phone.waitFor(() -> Display.getDisplay(phone.midlet).getCurrent() instanceof Form);
		final Form form = (Form) Display.getDisplay(phone.midlet).getCurrent();
		((TextField) form.get(0)).setString(number);
		// The command goes through the display, as a soft key would send it, so the same handler
		// runs.
		MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().commandAction((Command) phone.get("SmsComposer", command), form);
	}

	/** Waits for SmsComposer's page n (0 prompt, 3 sent, 4 refused, 5 no number). */
	private static void waitPage(Phone phone, int n) throws Exception {
		phone.waitFor(() -> {
			final Object[] pages = (Object[]) phone.get("SmsComposer", "screens");
			// The pages are null until SmsComposer builds them, so they are checked before
			// indexing.
			return phone.num("DCWind3D", "currentState") == 3 && pages != null && phone.get("SmsComposer", "currentScreen") == pages[n];
		});
	}
}
