/*
 * Runs a single static state machine that asks the player whether to send a text message, collects
 * a phone number on a form and sends messageText by SMS through the Wireless Messaging API.
 * handleStep is polled repeatedly: it returns 0 while the flow is in progress, 1 once the sent
 * screen is acknowledged, and 2 after a decline, a cancel or an acknowledged failure. paint and
 * handleKey forward to whichever canvas screen is current. commandAction receives the form's Send
 * and Cancel commands and moves the state on. Every field is static and reset clears messageText,
 * so the text must be set again before each flow reaches the form.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * State values are -1 for cancelled from the form, 0 for prompt, 1 for number form, 2 for sending,
 * 3 for sent, 4 for send failed and 5 for empty number. States 0 and 2 to 5 are drawn with
 * screens[state].
 */
public final class SmsComposer implements CommandListener, Runnable {
    private static int state = 0;
    private static BattleView[] screens;
    private static BattleView currentScreen;
    private static TextField numberField;
    private static Form form;
    private static String phoneNumber;
    private static String messageText;
    private static String promptText;
    private static Command sendCommand;
    private static Command cancelCommand;
    private static SmsComposer listener;
    private static MessageConnection connection;

    public static void setMessageText(final String text) {
        messageText = text;
    }

    /**
     * Each call advances at most one step, and a screen is made current on one call and acted on
     * in a later one. For example, from state 0 the first call builds the screens and shows
     * screens[0]. When its update reports a choice other than 5, state becomes 1, and the next
     * call swaps in the form.
     */
    public static int handleStep(final int time) {
        int result = 0;

        // Cancelling the form only sets -1. The teardown happens here on the polling path.
        if (state == -1) {
            resetState();
            return 2;
        }
        if (screens == null) {
            buildScreens();
        }

        // Only the screen that is already current is acted on. After a state change, currentScreen
        // still points at the old screen, so control falls through to the code below that swaps
        // screens.
        if (currentScreen != null && currentScreen == screens[state]) {
            // The sending screen was made current on an earlier call, so it stays visible while
            // the blocking open and send run here.
            if (state == 2) {
                try {
                    phoneNumber = numberField.getString();
                    // A null or empty number skips sending and moves to state 5, whose screen
                    // leads back to the form.
                    if (phoneNumber != null && !phoneNumber.equals("")) {
                        Assets.flush();
                        connection = (MessageConnection) Connector.open("sms://" + phoneNumber);

                        final TextMessage message = (TextMessage) connection.newMessage("text");
                        message.setAddress("sms://" + phoneNumber);
                        message.setPayloadText(messageText);

                        Assets.flush();
                        connection.send(message);

                        state = 3;
                    } else {
                        state = 5;
                    }
                } catch (final Exception e) {
                    state = 4;
                } finally {
                    try {
                        connection.close();
                        connection = null;
                    } catch (final Exception e) {
                        // closing is best effort; the connection may not have been opened
                    }
                }
            } else {
                final int[] entry;
                // update returns null until the player picks a command, and only then is the
                // current state acted on.
                if ((entry = currentScreen.update(time)) != null) {

                    if (state == 0) {
                        // 5 is the id given to the prompt's right command in buildScreens, so
                        // choosing it ends the flow with result 2 without showing the form.
                        if (entry[1] == 5) {
                            result = 2;
                        } else {
                            state = 1;
                        }
                    }

                    if (state == 3) {
                        result = 1;
                    }

                    if (state == 4) {
                        result = 2;
                    }

                    // Acknowledging the empty-number notice returns to state 1. The next call
                    // rebuilds the form because currentScreen is still set.
                    if (state == 5) {
                        state = 1;
                    }
                }
            }
            // Any nonzero result tears everything down, so the next call starts again at the
            // prompt with freshly built screens.
            if (result != 0) {
                resetState();
            }

            return result;
        }

        // The form replaces the canvas only once, because currentScreen is cleared here. Later
        // calls in state 1 do nothing until commandAction changes the state.
        if (state == 1) {
            if (currentScreen != null) {
                currentScreen = null;
                Assets.clearCommands();
                Assets.setCanvasShown(false);

                // Accepts up to 15 characters under the MIDP PHONENUMBER input constraint.
                numberField = new TextField(Assets.getString(260), "", 15, TextField.PHONENUMBER);
                form = new Form(Assets.getString(261));
                form.append(numberField);
                // The message body is shown under the number field, so the player sees the exact
                // payload that will be sent.
                form.append(messageText);
                sendCommand = new Command(Assets.getString(253), Command.SCREEN, 0);
                form.addCommand(sendCommand);
                cancelCommand = new Command(Assets.getString(252), Command.BACK, 0);
                form.addCommand(cancelCommand);

                if (listener == null) {
                    listener = new SmsComposer();
                }
                form.setCommandListener(listener);
                GameLoop.showScreen(form);
            }
        } else {
            currentScreen = screens[state];
            currentScreen.refresh();
        }
        return 0;
    }

    private static void buildScreens() {
        if (promptText == null) {
            promptText = Assets.getString(259);
        }

        // Holds six slots indexed by state. Slot 1 gets no text because state 1 shows the form
        // instead.
        screens = new BattleView[6];
        for (int i = 0; i < screens.length; i++) {
            String text = null;
            int leftId = -1;
            int rightId = -1;

            // Left command id 1 goes on the prompt and the three result screens, and only the
            // prompt also gets right id 5. The sending screen gets no command, so it is shown and
            // never dismissed by a key.
            if (i == 0) {
                text = promptText;
                leftId = 1;
                rightId = 5;
            }
            if (i == 2) {
                text = Assets.getString(262);
            }
            if (i == 3) {
                text = Assets.getString(263);
                leftId = 1;
            }
            if (i == 4) {
                text = Assets.getString(265);
                leftId = 1;
            }
            if (i == 5) {
                text = Assets.getString(264);
                leftId = 1;
            }

            screens[i] = GameLoop.createView();
            screens[i].init(1, 1, 0);
            screens[i].setTitle(Assets.getString(261), null, 1);
            screens[i].setItem(0, 1, text, null, 0);
            screens[i].layout(Assets.screenWidth(), Assets.screenHeight());
            if (leftId != -1) {
                screens[i].setCommand(leftId, 0);
            }
            if (rightId != -1) {
                screens[i].setCommand(rightId, 1);
            }
        }
    }

    public static void paint(final Graphics graphics) {
        if (currentScreen != null) {
            currentScreen.paint(graphics);
        }
    }

    public static void handleKey(final int key, final int action) {
        if (currentScreen != null) {
            currentScreen.handleKey(key, action);
        }
    }

    /**
     * Drops every screen, form, command and text so the next flow rebuilds them from scratch.
     */
    private static void resetState() {
        Assets.clearCommands();
        state = 0;
        screens = null;
        currentScreen = null;
        messageText = null;
        promptText = null;
        sendCommand = null;
        cancelCommand = null;
        form = null;
        numberField = null;
        listener = null;
    }

    /**
     * Only state 1 reacts, so a command arriving after the form has been answered is ignored. Any
     * command other than Send counts as cancel. The canvas is shown again so the next handleStep
     * can draw the new state.
     */
    public final void commandAction(final Command command, final Displayable screen) {
        if (state == 1) {
            if (command == sendCommand) {
                state = 2;
            } else {
                state = -1;
            }
            Assets.setCanvasShown(true);
        }
    }

    public final void run() {
    }
}
