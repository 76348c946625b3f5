/*
 * Runs a phone game's top level as a state machine that switches between the menus, splash,
 * gameplay, SMS composer, highscores, help, message screen and a delayed-transition state. While
 * the state is 8, update only performs one initialization step per call. After that, update first
 * applies any pending state, then any pending menu screen, then calls the current state's handler.
 * State and screen changes requested through setNextState, showScreen or scheduleTransition
 * therefore take effect on a later update. onKey routes keys and paint draws output for the
 * current state, and all of these share the static state, screen and flag fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCWind3D extends GameLoop {

    /**
     * Read and cleared to -1 by applyPendingState; a value of -1 leaves the state unchanged. Any
     * other value becomes currentState on the next update.
     */
    private static int nextState; 											// code of the next state (-1 = none)
    private static int currentState = 8;											// current state id (8 = initialization)
    private static BattleView[] screens;									// menu objects
    /**
     * Indexed by screen number and read by the back command in handleMenu; entries never assigned
     * stay 0.
     */
    private static int[] backScreens;										// screen to return to on "back", per screen
    private static BattleView dialog;										// instructions dialog shown over the menu
    private static boolean dialogShown = false;						// whether dialog is shown
    /**
     * Applied by applyPendingScreen only while the current state is 0, then reset to -1.
     */
    private static int nextScreen;											// menu screen to show on the next update (-1 = none)
    private static int currentScreen;									// current menu screen
    private static Image[] images;											// splash images
    /**
     * Any non-zero value makes timerCheck leave the splash; onKey sets bit 0x10.
     */
    public static int inputFlags;									// set by a key press on the splash screen
    private static HighscoreScreen highscores;
    private static MessageScreen messageScreen;
    private static int splashTimer;										// time spent on the splash screen
    // flags: [0] key/sound state of the menu, [1] transition delay, [2] saved data found,
    // [3] options changed, [4]/[5] transition target, [6]/[7] follow-up of the message screen
    private static int[] stateFlags = new int[8];
    private static boolean exitRequested = false;								// the message screen was left with result 4
    public static boolean terrainVisible = true;
    public static boolean tornadoVisible = true;
    public static boolean propsVisible = true;
    public static boolean buildingsVisible = true;
    public static boolean crittersVisible = true;
    public static Sprite logoSprite;
    public static Sprite fadeSprite;
    public static Sprite hintSprite;
    public static TextStyle normalStyle;										// normal fonts color scheme object
    public static TextStyle highlightStyle;									// selected fonts color scheme object
    public static boolean showProgress = false;							// draw the loading bar on the next paint
    public static int loadingPercent;										// loading progress in percent
    /**
     * Cleared by showScreen the first time screen 2 is requested.
     */
    public static boolean firstPlay = true;								// the first entry to the game starts mode 4
    private static String[][] languages;								// list of available languages
    public static int selectedLanguage = -1;										// index of language currently selected on the list
    public static boolean justResumed = false;								// skip the menu sound after resuming
    /**
     * Each paint call while this is positive draws nothing and decrements it.
     */
    public static int framesToSkip = 0;										// frames to skip drawing
    public static boolean firstRun = true;								// flag to display instructions only upon first run
    public static int loadStep = 0; 									// core initialization progress


    public final void onKey(int key, int action) {
        // Each state forwards the key to its own component; menu keys go to the dialog instead of
        // the screen while it is shown.
        switch (currentState) {

            case 0:
                // mark the reception of at least one key event
                if (stateFlags[0] == 0) {
                    stateFlags[0] = 1;
                }
                if (dialogShown) {
                    dialog.handleKey(key, action);
                }            	// check keys for dialog
                else {
                    screens[currentScreen].handleKey(key, action);
                }            // check keys for menu
                // on the language list, check if the index of the currently focused item has changed
                if (currentScreen == 0 && action == 0) {
                    if (currentScreen == 0) {
                        final int v = screens[0].selectedIndex;
                        if (v != selectedLanguage) {
                            // index changed, update the flag and store the new locale internally
                            selectedLanguage = v;
                            Assets.changeLanguage(0, languages[selectedLanguage][1]);
                            return;
                        }
                    }
                }
                break;

            case 1:
                // any key runs game
                if (action == 0) {
                    // timerCheck is then called from here as well as from update, so a key press
                    // can leave the splash without waiting for the next frame.
                    inputFlags |= 0x10;
                }
                timerCheck();
                return;

            case 2:
                GameScreen.queueKeyEvent(key, action);
                // Key 9 with action 3 during play opens menu screen 4, whose first item (result
                // 108) returns to state 2.
                if (action == 3 && key == 9) {
                    showScreen(4);
                    return;
                }
                break;

            case 3:
                SmsComposer.handleKey(key, action);
                return;
            case 4:

                highscores.handleKey(key, action);
                return;

            case 5:
                HelpScreen.handleKey(key, action);
                return;

            case 7:
                messageScreen.handleKey(key, action);
                break;
        }


    }

    public final void onLifecycleEvent(int event) {
        // Event 2 drops back to state 8, where update only calls initStep.
        if (event == 2) {
            currentState = 8;
        }
        switch (event) {
            case 0:
                stateFlags[0] = 0;
                // During play, except in game phases 0, 3 and 4, the event brings up menu screen 4
                // instead of resuming gameplay directly.
                if (currentState == 2 && GameScreen.phase != 3 && GameScreen.phase != 0 && GameScreen.phase != 4) {
                    showScreen(4);
                } else if (currentState == 0) {
                    screens[currentScreen].refresh();
                    if (dialogShown) dialog.refresh();
                } else if (currentState == 4) {
                    // Highscore and help screens are fed action 1 for both KEY_NUM2 and KEY_NUM8
                    // through the same handleKey path that onKey uses.
                    highscores.handleKey(Canvas.KEY_NUM2, 1);
                    highscores.handleKey(Canvas.KEY_NUM8, 1);
                } else if (currentState == 5) {
                    HelpScreen.handleKey(Canvas.KEY_NUM2, 1);
                    HelpScreen.handleKey(Canvas.KEY_NUM8, 1);
                }
                setSoftKeys(true);
                // justResumed makes applyPendingScreen skip the menu sound once, unless screen 4
                // is the pending screen.
                if (nextScreen != 4) {
                    justResumed = true;
                }
                break;

            case 5:
                // Shows the message screen; follow-up [6] = 0 with [7] = 2 makes update return to
                // menu screen 2 when it closes.
                setNextState(7);
                stateFlags[6] = 0;
                stateFlags[7] = 2;
                break;
        }
    }

    public final String[][] getHighscoreTables() {
        // A single table whose only entry is string 6.
        return new String[][]{
                {Assets.getString(6)
                }
        };
    }

    /**
     * Returns the id as text.
     */
    public final String getString(int id) {
        return String.valueOf(id);
    }

    public final void update(int time) {
        // game initialization, in steps
        if (currentState == 8) {

            // Until initStep has run its last step it sets currentState itself, so nothing else
            // runs here.
            initStep();
            return;
        }

        // initialize the next state
        applyPendingState();

        // switch to the next menu screen if one is pending
        applyPendingScreen();

        // perform state-specific actions
        switch (currentState) {

            case 0:
                handleMenu(time);
                return;

            case 1:
                // wait for some time or until a key event is received
                timerCheck();

                break;

            case 2:
                GameScreen.update(time);
                // Game phase 2 ends play and returns to main menu screen 2.
                if (GameScreen.phase == 2) {
                    showScreen(2);
                    playSound(65538, -1, false);
                    return;
                }
                break;

            case 3:
                // SMS, highscore and help states all end the same way: when their update reports
                // completion, the sound stops and menu screen 2 is requested.
                if (SmsComposer.handleStep(time) != 0) {

                    playSound(-1, -1, true);
                    showScreen(2);
                    return;

                }
                break;
            case 4:
                if (highscores.update(time) == 1) {

                    playSound(-1, -1, true);
                    showScreen(2);
                    return;

                }
                break;
            case 5:
                if (HelpScreen.update(time) != 0) {


                    playSound(-1, -1, true);
                    showScreen(2);
                    return;
                }
                break;
            case 6:
                processTransition();
                return;
            case 7:
                final int messageResult;
                // A result of 4 is remembered in exitRequested, which saveOptions reads. Flag [6]
                // selects the follow-up: 2 returns to screen 2 on result 3, 6 goes through a saved
                // transition to screen 2, 0 shows screen [7], and any other value is entered as a
                // state. Example: after lifecycle event 5, [6] = 0 and [7] = 2, so showScreen(2)
                // runs.
                if ((messageResult = messageScreen.update(time)) != 0) {
                    exitRequested = (messageResult == 4);
                    if (messageResult == 3 && stateFlags[6] == 2) {
                        showScreen(2);
                    } else {
                        if (stateFlags[6] == 6)
                            scheduleTransition(0, 2);
                        else if (stateFlags[6] == 0) {
                            showScreen(stateFlags[7]);
                        } else setNextState(stateFlags[6]);
                    }
                    return;
                }
                break;
        }
    }

    /**
     * Sets the state entered on the next update.
     */
    private static final void setNextState(int newState) {
        nextState = newState;
    }

    /**
     * Menu navigation handler
     */
    public static final void showScreen(int next) {
        // the first time the game is entered, start it in mode 4
        if (next == 2 && firstPlay) {
            firstPlay = false;
            GameScreen.setMode(4, -1);
            setNextState(2);

        } else {            // the menu screen is switched on the next update
            // nextState is set directly so that the menu state is entered before the screen is
            // applied on the next update.
            nextState = 0;
            nextScreen = next;
        }


    }

    /**
     * Set the new menu screen (called by update)
     */
    private static final void applyPendingScreen() {
        if (nextScreen != -1 && currentState == 0) {
            // change screen
            currentScreen = nextScreen;
            // Each screen opens with item 0 selected and is refreshed; an open dialog is refreshed
            // on top.
            screens[currentScreen].setSelected(0);
            screens[currentScreen].refresh();
            if (dialogShown) dialog.refresh();
            nextScreen = -1;
            // The language list (0) and the sound prompt (1) never trigger the menu sound. Screens
            // 4, 5 and 6 show the soft keys and re-arm flag [0] to 1. Any other screen plays the
            // sound once when the flag is 1, unless the switch follows a resume.
            if (currentScreen != 1 && currentScreen != 0) {
                if (currentScreen == 4 || currentScreen == 5 || currentScreen == 6) {

                    setSoftKeys(true);

                    stateFlags[0] = 1;
                    return;
                } else if (stateFlags[0] == 1) {
                    if (justResumed) {
                        justResumed = false;
                    } else {
                        playSound(65538, -1, false);
                        stateFlags[0] = 2;
                    }
                }
            }
        }

    }

    /**
     * Set the new state (called by update)
     */
    private static final void applyPendingState() {
        // set the current state
        switch (nextState) {
            // States 0 and 6 have no setup and fall through to the assignment below.
            case -1:
                return;                // return without changing states

            case 1:
                stateFlags[1] = 0;
                splashTimer = 0;
                inputFlags = 0;
                // The splash timer and key flags are reset so the 3000 limit in timerCheck counts
                // from entry.
                GameLoop.getInstance().resetFrameTimes();
                Assets.releaseResources();
                break;

            case 2:

                GameScreen.updateMenuKeys();


                break;

            case 3:
                setSoftKeys(false);                                // hide softkeys
                Assets.releaseResources();
                // Message text for the composer comes from string 69.
                SmsComposer.setMessageText(Assets.getString(69));            // init message input screen
                break;

            case 4:
                setSoftKeys(false);                                // hide softkeys
                Assets.releaseResources();
                highscores.reset(0);
                break;

            case 5:
                enterHelp();
                break;

            case 7:
                setSoftKeys(false);
                Assets.releaseResources();
                break;

        }
        currentState = nextState;        // set the new state

        nextState = -1;                // no next state

    }

    private static void enterHelp() {
        setSoftKeys(false);                                // hide softkeys
        Assets.releaseResources();
        initHelpScreen();
    }


    private static void initHelpScreen() {
        // Four help pages: text strings 226–228 and 258, titles 223–225 and 256, and images for
        // the first three pages only.
        HelpScreen.setPages(new String[]{
                        Assets.getString(226),
                        Assets.getString(227),
                        Assets.getString(228),
                        Assets.getString(258)
                }, null,
                new String[]{
                        Assets.getString(223),
                        Assets.getString(224),
                        Assets.getString(225),
                        Assets.getString(256)
                },
                new Image[]{
                        Assets.getImage(65551),
                        Assets.getImage(65552),
                        Assets.getImage(65553),
                        null
                });
    }


    /**
     * menu item selection
     */
    private static final void handleMenu(int time) {

        // Menu sprites advance every frame, whether or not the dialog is shown.
        logoSprite.update(time);
        fadeSprite.update(time);
        hintSprite.update(time);

        int[] result = null;
        // The dialog, when shown, takes input instead of the current screen. A non-null result is
        // a pair: [0] = 1 means an item's action code in [1], and [0] = 0 means a command id in
        // [1].
        if (dialogShown)
            result = dialog.update(time);
        else
            result = screens[currentScreen].update(GameLoop.getInstance().getLastFrameTime());

        if (result != null) {

            // submenu?
            if (result[0] == 1) {
                final int s;
                // Action codes 1–19 are menu screen numbers; the limit of 20 matches the size of
                // the screens array. Codes from 100 up are handled below.
                if ((s = result[1]) > 0 && s < 20) {
                    showScreen(s);
                    // show the instructions dialog on the first run
                    if (s == 13 && firstRun) {
                        firstRun = false;
                        dialogShown = true;
                        saveOptions();
                    }
                }

                if (s == 103) setNextState(4);
                if (s == 104) {
                    setSoftKeys(true);
                    setNextState(5);
                }
                if (s == 105) {
                    setNextState(3);
                }
                // Opens the message screen, returning to screen 2 afterwards.
                if (s == 116) {
                    stateFlags[6] = 0;
                    stateFlags[7] = 2;
                    messageScreen.prepare(4);
                    setNextState(7);
                }
                // sound option changed
                if (s == 106) {
                    // The sound value comes from option slot 4 of the screen that raised the
                    // action. syncOptions copies it to the other options menu, and flag [3] marks
                    // it for saving.
                    Assets.setSoundOption(screens[currentScreen].getOptionValue(4));
                    stateFlags[3] = 1;
                    syncOptions();
                    playSound(65542, 1, false);
                }
                // camera option changed
                if (s == 117) {
                    GameScreen.cameraMode = screens[currentScreen].getOptionValue(7);
                    stateFlags[3] = 1;
                    syncOptions();
                }

                // check if language has changed
                if (Assets.getLanguages().length > 1) {
                    // Action 100 comes from the startup language list. The language is applied and
                    // everything is rebuilt. initBaseScreens must run before initScreens because
                    // it recreates the screens array that initScreens fills from index 2. The next
                    // step then goes to the message screen or to screen 1.
                    if (s == 100) {
                        Assets.releaseResources();
                        // apply language change
                        Assets.setLanguage(screens[0].selectedIndex);
                        // reinitialize screens
                        initCommands();
                        initBaseScreens();
                        initScreens(true);
                        // display appropriate screen
                        if (messageScreen.prepare(2)) {
                            exitRequested = true;
                            setNextState(7);
                            stateFlags[6] = 0;
                            stateFlags[7] = 1;

                        } else {
                            scheduleTransition(0, 1);
                        }

                        // Hides the next five paints while the rebuilt screens settle.
                        framesToSkip = 5;
                    }
                    // Action 101 comes from the options language list (screen 6). The screens
                    // array and title screens are kept, and control returns to options screen 5
                    // through a saved transition.
                    if (s == 101) {
                        // apply language change
                        Assets.setLanguage(screens[6].selectedIndex);
                        // reinitialize screens

                        initCommands();
                        initScreens(true);
                        scheduleTransition(0, 5);
                    }
                }
                if (s == 111) {
                    GameScreen.setMode(0, -1);
                    setNextState(2);
                }
                if (s == 112) {
                    GameScreen.setMode(1, -1);
                    setNextState(2);
                }

                if (s == 113) {
                    GameScreen.setMode(2, -1);
                    setNextState(2);
                }
                // Level mode passes the selection index of list 15, which is zero-based although
                // the items are labelled from 1.
                if (s == 114) {
                    GameScreen.setMode(3, screens[15].selectedIndex);
                    setNextState(2);
                }
                if (s == 118) {
                    GameScreen.setMode(4, 0);
                    setNextState(2);
                }


                if (s == 108) {
                    // save the changed options first
                    if (stateFlags[3] == 1) {
                        scheduleTransition(2, -1);
                    } else setNextState(2);


                    // Mode 0 with an active city game picks one of two sounds by game phase;
                    // otherwise a sound plays only if the game was not just started.
                    if (GameScreen.mode == 0 && CityGame.isActive()) {
                        playSound(GameScreen.phase == 6 ? 65541 : 65539, -1, false);
                    } else if (!GameScreen.justStarted) {
                        playSound(65540, -1, false);
                    }

                }


            }


            // command?
            else if (result[0] == 0) {

                final int s = result[1];
                // back?
                if (s == 5) {
                    // save the changed options first
                    if ((currentScreen == 4 || currentScreen == 5) && stateFlags[3] == 1)
                        scheduleTransition(0, backScreens[currentScreen]);
                    else
                        showScreen(backScreens[currentScreen]);

                }
                if (s == 13) {
                    // In game mode 1, command 13 asks for confirmation on screen 16 first;
                    // otherwise it returns to screen 2, saving first when needed.
                    if (GameScreen.mode == 1) {
                        showScreen(16);
                    }
                    else if (stateFlags[3] == 1) {
                        scheduleTransition(0, 2);
                    } else
                        showScreen(2);
                }

                // dialog confirmed: start the game
                if (dialogShown && s == 2) {
                    // Confirming the dialog starts the game in mode 2; dismissing it only hides
                    // the dialog and repaints the screen under it.
                    dialogShown = false;
                    GameScreen.setMode(2, -1);
                    setNextState(2);

                }

                // dialog dismissed
                else if (dialogShown && s == 7) {
                    dialogShown = false;
                    screens[currentScreen].refresh();
                }

                // menu-specific
                switch (currentScreen) {
                    case 1:
                        // Sound prompt: command 2 turns sound on (level 3 if it was 0), and any
                        // other command turns sound and music off. Both paths continue to the
                        // splash (state 1).
                        if (s == 2) {
                            if (Assets.getSoundOption() == 0) Assets.setSoundOption(3);
                            setNextState(1);
                        } else {
                            if (Assets.getSoundOption() != 0 || Assets.getMusicOption() != 0) {
                                Assets.setSoundOption(0);
                                Assets.setMusicOption(0);
                            }
                            setNextState(1);
                        }
                        syncOptions();
                        return;

                    case 2:
                        if (s == 6) {
                            showScreen(3);
                            return;
                        }
                        break;

                    case 3:
                        // if confirmed, terminate the game
                        if (s == 2) {
                            // Confirming on screen 3 ends the game loop; any other command returns
                            // to screen 2.
                            GameLoop.getInstance().finished = true;
                            return;
                        }
                        showScreen(2);
                        return;

                    case 7:
                        if (s == 1) {
                            showScreen(5);
                            return;
                        }
                        break;


                    case 14:
                        if (s == 2) {
                            // Screen 14 confirms starting a new career: command 2 resets the city
                            // game, and both choices return to the mode list.
                            CityGame.reset();
                            showScreen(13);
                            return;
                        }
                        else if (s == 7) {
                            showScreen(13);
                            return;
                        }
                        break;

                    case 16:
                        if (s == 2) {
                            if (stateFlags[3] == 1) {
                                scheduleTransition(0, 2);
                                return;
                            }
                            showScreen(2);
                            return;
                        }
                        else if (s == 7) showScreen(4);
                        break;


                }
            }

        }


    }

    /**
     * Leaves the splash screen after a timeout or a key press
     */
    private static final void timerCheck() {

        // Frame time is added on every call, including those made from onKey. The limit of 3000 is
        // in the units of getLastFrameTime.
        splashTimer += GameLoop.getInstance().getLastFrameTime();

        if (splashTimer >= 3000 || inputFlags != 0)
        {
            // inputFlags is cleared here so a later splash visit does not exit at once.
            scheduleTransition(0, 2);
            inputFlags = 0;

        }
    }


    /**
     * Performs one step of the initialization
     */
    private static void initStep() {

        // Each call runs one step and advances loadStep, so a full load takes ten updates and sets
        // the loading percentages 10 to 100. Calls after step 9 only increment the counter.
        switch (loadStep) {

            case 0:
                try {

                    // An IOException while loading sprites is dropped, and loading continues.
                    Sprite.loadAll();

                } catch (IOException e) {
                }

                loadingPercent = 10;
                break;

            case 1:

                Scene3D.init(0, 0, Assets.screenWidth(), Assets.screenHeight());
                loadingPercent = 15;
                break;

            case 2:

                BattleView.setCursorFrames(Sprite.loadImage(131130, 0, 1));
                loadingPercent = 20;
                break;

            case 3:

                // load images for the splash screen
                loadSplashImages();
                loadingPercent = 30;
                break;

            case 4:

                loadOptions();

                loadingPercent = 40;
                break;

            case 5:

                // Commands and base screens must exist before step 7 builds the other menus, and
                // the text styles made here are used there.
                initCommands();
                initBaseScreens();
                loadingPercent = 50;
                break;

            case 6:

                stateFlags[0] = 1;

                loadingPercent = 60;
                break;

            case 7:
                initScreens(false);
                loadingPercent = 80;
                break;

            case 8:

                loadCareer();
                loadingPercent = 90;
                break;

            case 9:

                // language list if there is a choice and no saved data, else message or splash
                if (Assets.getLanguages().length > 1 && stateFlags[2] == 0) {
                    showScreen(0);
                    currentState = 0;
                } else if (messageScreen.prepare(2)) {
                    setNextState(7);
                    currentState = 7;
                    stateFlags[6] = 0;
                    stateFlags[7] = 1;

                } else {
                    showScreen(1);
                    currentState = 0;

                }

                inputFlags = 0;
                framesToSkip = 5;
                loadingPercent = 100;
                break;

            default:
                break;
        }
        loadStep++;
    }


    /**
     * Schedules a state change after a short delay
     */
    private static final void scheduleTransition(int state, int screen) {
        // a non-zero state is set pending, else the screen is shown
        stateFlags[4] = state;
        // Flag [1] is reset so processTransition waits one more update before acting.
        stateFlags[5] = screen;
        stateFlags[1] = 0;
        setNextState(6);
    }


    /**
     * Loads the saved career.
     */
    public static final void loadCareer() {
        try {

            // A missing or unreadable "vl" record is dropped by the catch, as is any failure
            // inside CityGame.restore.
            final byte[] b = Assets.loadRecord("vl");

            CityGame.restore(b);
        } catch (Throwable t) {
        }
    }

    /**
     * Completes a scheduled transition and saves the options
     */
    private static final void processTransition() {

        // The first call only sets the delay flag to a non-zero value, so the action happens on
        // the following update and state 6 draws nothing in between. Example:
        // scheduleTransition(0, 2) leads to state 6, then the flag is set, then showScreen(2) runs
        // and the options are saved.
        if (stateFlags[1] == 0) {

            DCWind3D.stateFlags[1] = 50;
        } else {

            if (stateFlags[4] == 0) {
                showScreen(stateFlags[5]);
            } else {
                setNextState(stateFlags[4]);
            }

            saveOptions();

        }
    }


    /**
     * Copies the current options to both option menus.
     */
    private static final void syncOptions() {
        // Both options menus use the same option slots (4 for sound, 7 for camera), so a change
        // made in one is copied to the other.
        screens[5].setOptionValue(4, Assets.getSoundOption());
        screens[4].setOptionValue(4, Assets.getSoundOption());
        screens[5].setOptionValue(7, GameScreen.cameraMode);
        screens[4].setOptionValue(7, GameScreen.cameraMode);
    }


    /**
     * Saves the options.
     */
    private static final void saveOptions() {

        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(stream);
        // Record "s" holds: the sound option as an int, the language as an int only when there is
        // more than one language, the camera mode as an int, and firstRun as a boolean.
        // loadOptions reads the same fields in the same order.
        try {
            out.writeInt(Assets.getSoundOption());
            if (Assets.getLanguages().length > 1) {
                out.writeInt(Assets.getLanguage());
            }
            out.writeInt(GameScreen.cameraMode);
            out.writeBoolean(firstRun);
        } catch (Exception ignore) {
        }

        Assets.setSaving(true);
        Assets.saveRecord("s", stream.toByteArray());

        // The saving flag is left false after this save when the message screen was closed with
        // result 4.
        Assets.setSaving(!exitRequested);
        stateFlags[3] = 0;

    }

    /**
     * Loads the saved options.
     */
    private static final void loadOptions() {
        final byte[] saved = Assets.loadRecord("s");
        // Defaults are set before reading. If reading stops part-way, values already read are kept
        // and the rest stay as they were.
        Assets.setSoundOption(3);
        Assets.setMusicOption(3);
        if (saved != null) {
            try {
                final ByteArrayInputStream stream = new ByteArrayInputStream(saved);
                final DataInputStream in = new DataInputStream(stream);
                Assets.setSoundOption(in.readInt());
                if (Assets.getLanguages().length > 1) {
                    Assets.setLanguage(in.readInt());
                }
                GameScreen.cameraMode = in.readInt();
                firstRun = in.readBoolean();

            }
            // drop any error
            catch (Exception ignore) {
            }
            // Flag [2] marks saved data even when the record failed to parse; feature 7 also sets
            // it.
            stateFlags[2] = 1;
        }
        if (Assets.getFeature(7) != null) stateFlags[2] = 1;
    }

    /**
     * Shows the loading bar with the given progress
     */
    public static final void showLoading(int percent) {

        DCWind3D.showProgress = true;
        DCWind3D.loadingPercent = percent;
        Assets.releaseResources();
        // Resources are released before the bar is drawn; paint draws the bar once per request and
        // then clears showProgress.
        Assets.flush();
    }

    public final void paint(Graphics g) {
        // The bar is three quarters of the screen width, centred, just below the middle. Example:
        // width 240 gives b = 180 and p = 30, so at 50 % the red fill is (178 * 50) / 100 = 89
        // pixels wide.
        if (DCWind3D.showProgress || currentState == 8) {
            DCWind3D.showProgress = false;

            // Draw last core initialization status
            g.setColor(0xffffff);
            g.fillRect(0, 0, Assets.screenWidth(), Assets.screenHeight());
            final int b = Assets.screenWidth() * 3 / 4;
            final int p = (Assets.screenWidth() >> 1) - (b >> 1);
            g.setColor(0x000000);
            g.drawRect(p, (Assets.screenHeight() >> 1) + 6, b, 5);
            g.setColor(0xff0000);
            g.fillRect(p + 1, (Assets.screenHeight() >> 1) + 7, ((b - 2) * loadingPercent) / 100, 4);
            return;
        }

        if (framesToSkip > 0) {
            framesToSkip--;
            return;
        }

        switch (currentState) {
            case 0:
                screens[currentScreen].paint(g);
                if (dialogShown) dialog.paint(g);
                break;
            case 1:
                drawSplash(g);
                break;
            case 2:
                GameScreen.paint(g);
                return;
            case 3:
                SmsComposer.paint(g);
                break;
            case 4:
                highscores.paint(g);
                break;
            case 5:
                g.setColor(0x000000);
                g.fillRect(0, 0, Assets.screenWidth(), Assets.screenHeight());
                HelpScreen.paint(g);
                break;
            // The transition state paints nothing during its delay.
            case 6:
                return;
            case 7:
                messageScreen.paint(g);
                break;
        }

    }


    /**
     * Draws the splash screen
     */
    private static final void drawSplash(Graphics g) {
        final int dw = Assets.screenWidth();
        final int dh = Assets.screenHeight();
        g.setColor(0xffffff);
        g.fillRect(0, 0, dw, dh);

        g.drawImage(images[0], dw >> 1, dh >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }


    /**
     * defines the commands
     */
    private static final void initCommands() {
        // Arguments are the command id, its label string id, an optional icon and a last value
        // that varies from 0 to 4. These are redefined after a language change so labels use the
        // new strings.
        Assets.defineCommand(0, 242, null, 0);
        Assets.defineCommand(1, 241, null, 0);
        Assets.defineCommand(2, 243, null, 0);
        Assets.defineCommand(3, 244, null, 1);
        Assets.defineCommand(4, 245, null, 1);
        Assets.defineCommand(5, 246, null, 2);
        Assets.defineCommand(6, 247, null, 3);
        Assets.defineCommand(7, 248, null, 2);
        Assets.defineCommand(8, 249, null, 4);
        Assets.defineCommand(9, 250, Assets.getImage(65548), 2);
        Assets.defineCommand(10, 251, null, 2);
        Assets.defineCommand(11, 252, null, 2);
        Assets.defineCommand(12, 254, null, 0);
        Assets.defineCommand(13, 229, null, 2);
        Assets.defineCommand(14, 301, null, 0);
    }


    /**
     * load splash images
     */
    private static final void loadSplashImages() {
        // Only index 0 is filled; drawSplash centres that image on a white screen.
        images = new Image[2];
        images[0] = Assets.getImage(65543);
    }


    /**
     * Creates the screen objects and the menus.
     */
    public static final void initScreens(boolean initNeeded) {

        // Rebuilds after a language change show their own loading bar; during the first load
        // initStep's percentages are drawn instead.
        if (initNeeded) {
            DCWind3D.showLoading(0);
        }

        // The message screen must be fetched before buildMainMenu, which reads its title.
        highscores = Assets.getHighscoreScreen();
        messageScreen = Assets.getMessageScreen();

        DCWind3D.logoSprite = new Sprite(Sprite.loadData(131083), true);
        DCWind3D.fadeSprite = new Sprite(Sprite.loadData(131073), true);
        DCWind3D.hintSprite = new Sprite(Sprite.loadData(131078), true);

        GameScreen.logo = new Sprite(Sprite.loadData(65555), false);

        if (initNeeded)
            DCWind3D.showLoading(10);

        // Cache cleared before any menu is rebuilt.
        BattleView.clearCache();

        buildMainMenu(initNeeded);
        buildLevelScreens(initNeeded);   // other screens
    }

    /**
     * Builds the main menu
     */
    public static final void buildMainMenu(boolean initNeeded) {
        screens[2] = new BattleView();
        screens[2].init(0, 9, 0);
        screens[2].setStyle(1);
        screens[2].setHeader(null, new Sprite(Sprite.loadData(65555), false), 1);
        screens[2].setCommand(0, 0);
        screens[2].setCommand(6, 1);

        final String t = messageScreen.getTitle();

        // Slot 0 (result 116) exists only when the message screen has a title. Slots 5 and 6 exist
        // only when features 5 and 6 are present. Item results are screen numbers below 20 or
        // action codes from 100.
        if (t != null) {
            final Sprite m = new Sprite(Sprite.getFrameSequence(new int[]{131101, 131101, 131101}), false);
            screens[2].setSpriteItem(0, 0, t, m, 116);
        }
        Sprite f = new Sprite(Sprite.getFrameSequence(new int[]{131124, 131124, 131124}), false);

        screens[2].setSpriteItem(1, 0, Assets.getString(3), f, 13);
        f = new Sprite(Sprite.getFrameSequence(new int[]{131095, 131095, 131095}), false);

        // Slot 2 always opens highscores (103); only its label depends on feature 3.
        if (Assets.getFeature(3) != null) {

            screens[2].setSpriteItem(2, 0, Assets.getString(266), f, 103);
        } else {
            screens[2].setSpriteItem(2, 0, Assets.getString(6), f, 103);
        }


        if (initNeeded) DCWind3D.showLoading(20);

        f = new Sprite(Sprite.getFrameSequence(new int[]{131107, 131107, 131107}), false);

        screens[2].setSpriteItem(3, 0, Assets.getString(7), f, 5);
        f = new Sprite(Sprite.getFrameSequence(new int[]{131121, 131121, 131121}), false);

        screens[2].setSpriteItem(4, 0, Assets.getString(11), f, 8);
        if (Assets.getFeature(5) != null) {
            f = new Sprite(Sprite.getFrameSequence(new int[]{131101, 131101, 131101}), false);

            screens[2].setSpriteItem(5, 0, Assets.getString(258), f, 104);
        }
        if (initNeeded) DCWind3D.showLoading(40);
        if (Assets.getFeature(6) != null) {
            f = new Sprite(Sprite.getFrameSequence(new int[]{131093, 131093, 131093}), false);
            screens[2].setSpriteItem(6, 0, Assets.getString(261), f, 105);
        }
        f = new Sprite(Sprite.getFrameSequence(new int[]{131117, 131117, 131117}), false);

        screens[2].setSpriteItem(7, 0, Assets.getString(12), f, 9);
        screens[2].layout(Assets.screenWidth(), Assets.screenHeight());
        screens[2].setSelected(0);
    }

    /**
     * Builds the remaining menu screens and the instructions dialog
     */
    public static final void buildLevelScreens(boolean initNeeded) {

        Sprite m = null;
        screens[3] = new BattleView();


        screens[3].init(1, 1, 0);
        screens[3].setStyles(DCWind3D.normalStyle, DCWind3D.normalStyle, DCWind3D.normalStyle);
        screens[3].setCommand(2, 0);
        screens[3].setCommand(7, 1);
        screens[3].setItem(0, 1, Assets.getString(10), null, -1);
        screens[3].layout(Assets.screenWidth(), Assets.screenHeight());

        screens[4] = new BattleView();
        // Screen 4 is the in-game options menu: item 108 resumes, plus the shared options, with
        // command 13 to leave.
        backScreens[4] = 2;
        screens[4].init(0, 8, 0);
        screens[4].setTitle(Assets.getString(13), null, 1);
        screens[4].setCommand(0, 0);
        screens[4].setCommand(13, 1);
        m = new Sprite(Sprite.getFrameSequence(new int[]{131124, 131124, 131124}), false);

        screens[4].setSpriteItem(0, 0, Assets.getString(4), m, 108);
        buildOptionsMenu(screens[4]);

        screens[4].layout(Assets.screenWidth(), Assets.screenHeight());

        screens[16] = new BattleView();
        screens[16].init(1, 1, 0);
        screens[16].setItem(0, 1, Assets.getString(240), null, -1);
        screens[16].setCommand(2, 0);
        screens[16].setCommand(7, 1);
        screens[16].layout(Assets.screenWidth(), Assets.screenHeight());



        screens[5] = new BattleView();
        backScreens[5] = 2;
        // Main options: the shared options, a language item (screen 6) when there is a choice, and
        // item 118, which starts the game in mode 4.
        screens[5].init(0, 10, 0);
        screens[5].setTitle(Assets.getString(7), null, 1);
        screens[5].setCommand(0, 0);
        screens[5].setCommand(5, 1);
        buildOptionsMenu(screens[5]);
        if (Assets.getLanguages().length > 1) {
            m = new Sprite(Sprite.getFrameSequence(new int[]{131115, 131115, 131115}), false);
            screens[5].setSpriteItem(8, 0, Assets.getString(8), m, 6);
        }
        m = new Sprite(Sprite.getFrameSequence(new int[]{393217, 393217, 393217}), false);
        screens[5].setSpriteItem(9, 0, Assets.getString(309), m, 118);


        screens[5].layout(Assets.screenWidth(), Assets.screenHeight());
        if (initNeeded) DCWind3D.showLoading(60);


        if (Assets.getLanguages().length > 1) {
            final String[][] languageList = Assets.getLanguages();
            final int languageCount = languageList.length;


            //language list
            screens[6] = new BattleView();
            backScreens[6] = 5;
            screens[6].init(0, languageCount, 0);
            screens[6].setTitle(Assets.getString(8), null, 1);
            screens[6].setCommand(0, 0);
            screens[6].setCommand(5, 1);


            for (int i = 0; i < languageCount; i++) {
                screens[6].setItem(i, 0, languageList[i][0], null, 101);
            }


            screens[6].layout(Assets.screenWidth(), Assets.screenHeight());


            screens[7] = new BattleView();
            // Screen 7 shows string 9 with command 1, which handleMenu maps to options screen 5.
            screens[7].init(1, languageCount, 0);
            screens[7].setCommand(1, 0);
            screens[7].setItem(0, 1, Assets.getString(9), null, -1);
            screens[7].layout(Assets.screenWidth(), Assets.screenHeight());
        }

        screens[9] = new BattleView();
        screens[9].init(1, 3, 0);

        screens[9].setTitle(Assets.getString(12), null, 1);

        if (Assets.getFeature(10) != null) {
            screens[9].setItem(0, 1, Assets.getString(67), null, -1);
        } else {
            screens[9].setItem(0, 1, Assets.getString(66), null, -1);
        }

        // Slot 1 of screen 9 is an image-only item between two texts.
        Sprite blank = new Sprite(Sprite.loadData(131126), false);

        screens[9].setSpriteItem(1, 1, null, blank, -1);
        screens[9].setItem(2, 1, Assets.getString(68), null, -1);

        screens[9].setCommand(5, 1);
        backScreens[9] = 2;
        screens[9].layout(Assets.screenWidth(), Assets.screenHeight());

        // Screen 8's three buttons open screens 10, 11 and 12, whose back command returns to 8.
        screens[8] = new BattleView();
        backScreens[8] = 2;
        screens[8].init(0, 3, 0);

        final Sprite buttonFrame = new Sprite(Sprite.getFrameSequence(new int[]{131121, 131121, 131121}), false);
        screens[8].setSpriteItem(0, 0, Assets.getString(59), buttonFrame, 10);
        screens[8].setSpriteItem(1, 0, Assets.getString(54), buttonFrame, 11);
        screens[8].setSpriteItem(2, 0, Assets.getString(55), buttonFrame, 12);
        screens[8].setCommand(0, 0);
        screens[8].setCommand(5, 1);
        screens[8].setTitle(Assets.getString(11), null, 1);
        screens[8].layout(Assets.screenWidth(), Assets.screenHeight());
        if (initNeeded) DCWind3D.showLoading(80);
        screens[10] = new BattleView();
        backScreens[10] = 8;
        screens[10].init(1, 1, 0);
        screens[10].setCommand(5, 1);
        screens[10].setTitle(Assets.getString(59), null, 1);

        screens[10].setItem(0, 1, Assets.getString(63), null, -1);
        screens[10].layout(Assets.screenWidth(), Assets.screenHeight());

        screens[11] = new BattleView();
        backScreens[11] = 8;
        screens[11].init(1, 1, 0);
        screens[11].setCommand(5, 1);
        screens[11].setTitle(Assets.getString(54), null, 1);

        screens[11].setItem(0, 1, Assets.getString(65), null, -1);
        screens[11].layout(Assets.screenWidth(), Assets.screenHeight());

        screens[12] = new BattleView();
        backScreens[12] = 8;
        screens[12].init(1, 1, 0);
        screens[12].setCommand(5, 1);
        screens[12].setTitle(Assets.getString(55), null, 1);

        screens[12].setItem(0, 1, Assets.getString(64), null, -1);
        screens[12].layout(Assets.screenWidth(), Assets.screenHeight());

        // game mode menu
        screens[13] = new BattleView();
        // Game mode list: arcade 112, career 111, tutorial 113, the new-career confirmation
        // (screen 14) and, only when cheats are enabled, screen 15.
        screens[13].init(0, 5, 0);
        screens[13].setTitle(Assets.getString(53), null, 1);
        screens[13].setCommand(0, 0);
        screens[13].setCommand(5, 1);

        final Sprite arcadeIcon = new Sprite(Sprite.getFrameSequence(new int[]{131119, 131119, 131119}), false);
        screens[13].setSpriteItem(0, 0, Assets.getString(55), arcadeIcon, 112);

        final Sprite careerIcon = new Sprite(Sprite.getFrameSequence(new int[]{131089, 131089, 131089}), false);
        screens[13].setSpriteItem(1, 0, Assets.getString(54), careerIcon, 111);

        final Sprite tutorialIcon = new Sprite(Sprite.getFrameSequence(new int[]{131103, 131103, 131103}), false);
        screens[13].setSpriteItem(2, 0, Assets.getString(57), tutorialIcon, 113);

        final Sprite newCareerIcon = new Sprite(Sprite.getFrameSequence(new int[]{131097, 131097, 131097}), false);
        screens[13].setSpriteItem(3, 0, Assets.getString(56), newCareerIcon, 14);

        if (GameScreen.cheatsEnabled) {

            final Sprite testLevelIcon = new Sprite(Sprite.getFrameSequence(new int[]{131121, 131121, 131121}), false);
            screens[13].setSpriteItem(4, 0, "Test Level", testLevelIcon, 15);
        }


        screens[13].layout(Assets.screenWidth(), Assets.screenHeight());
        backScreens[13] = 2;


        screens[14] = new BattleView();
        screens[14].init(1, 1, 0);

        screens[14].setStyles(DCWind3D.normalStyle, DCWind3D.normalStyle, DCWind3D.normalStyle);
        screens[14].setItem(0, 1, Assets.getString(58), null, -1);

        screens[14].setCommand(2, 0);
        screens[14].setCommand(7, 1);
        backScreens[14] = 13;
        screens[14].layout(Assets.screenWidth(), Assets.screenHeight());


        // level select menu
        final int total = Terrain.readMapCount();
        screens[15] = new BattleView();
        screens[15].init(0, total, 0);

        for (int i = 0; i < total; i++) {
            screens[15].setItem(i, 0, "Level " + (i + 1), null, 114);
        }


        screens[15].setCommand(0, 0);
        screens[15].setCommand(5, 1);

        backScreens[15] = 13;

        screens[15].layout(Assets.screenWidth(), Assets.screenHeight());


        // instructions dialog
        if (firstRun || dialogShown) {

            dialog = new BattleView();
            dialog.init(1, 1, 3);
            dialog.setStyle(4);
            dialog.setCommand(2, 0);
            dialog.setCommand(7, 1);
            dialog.setStyles(DCWind3D.highlightStyle, DCWind3D.highlightStyle, DCWind3D.highlightStyle);
            dialog.setItem(0, 1, Assets.getString(62), null, 0);
            // Centred at three quarters of the width and of the height above the command bar.
            // Example: 240×320 with a 40-pixel bar gives 180×210 at (30, 55).
            final int w = Assets.screenWidth() * 3 / 4;
            final int h = ((Assets.screenHeight() - Assets.commandBarHeight()) * 3) / 4;
            dialog.setBounds((Assets.screenWidth() >> 1) - (w >> 1),
                    (Assets.screenHeight() >> 1) - (h >> 1),
                    w,
                    h);
        }

        if (initNeeded) DCWind3D.showLoading(100);

        Assets.releaseResources();
    }

    /**
     * Adds the sound and camera options to a menu
     */
    private static final void buildOptionsMenu(BattleView m) {
        Sprite e = null;

        e = new Sprite(Sprite.getFrameSequence(new int[]{131110, 131110, 131084, 131084}), false);
        // Sound option in slot 4 with result 106, using 5 as given; camera choice in slot 7 with
        // three labels and result 117, preset to the current camera mode.
        m.setOption(4, Assets.getString(234), e, Assets.getSoundOption(), 5, 106);

        e = new Sprite(Sprite.getFrameSequence(new int[]{393217, 393217, 393217, 393217}), false);
        m.setChoiceOption(7, Assets.getString(303), e, new String[]{Assets.getString(304), Assets.getString(305), Assets.getString(306)}, null, 117);
        m.setOptionValue(7, GameScreen.cameraMode);


    }

    /**
     * Creates the language list and the title screen
     */
    private static void initBaseScreens() {
        // Styles must exist before screen 1 below uses them.
        initTextStyles();

        // Recreating these arrays discards every screen, so initScreens must follow to rebuild
        // slots 2 and up.
        screens = new BattleView[20];
        backScreens = new int[20];

        if (Assets.getLanguages().length > 1) {
            languages = Assets.getLanguages();

            //language list
            screens[0] = new BattleView();

            screens[0].init(0, languages.length, 1);
            screens[0].setStyle(8);
            screens[0].setCommand(0, 0);
            for (int x = 0; x < languages.length; x++) {
                screens[0].setItem(x, 0, languages[x][0], null, 100);
            }
            screens[0].layout(Assets.screenWidth(), Assets.screenHeight());
        }
        screens[1] = new BattleView();
        // Screen 1 is an image above string 236 with commands 2 and 7, handled as the sound prompt
        // in handleMenu.
        screens[1].init(1, 2, 3);
        screens[1].setStyle(8);
        screens[1].setStyles(DCWind3D.normalStyle, DCWind3D.highlightStyle, DCWind3D.highlightStyle);
        screens[1].setCommand(2, 0);
        screens[1].setCommand(7, 1);

        screens[1].setItem(0, 1, null, new Image[]{Assets.getImage(65547)}, -1);

        screens[1].setItem(1, 1, Assets.getString(236), null, -1);

        screens[1].layout(Assets.screenWidth(), Assets.screenHeight());
    }

    /**
     * initialize fonts used for menu texts
     */
    private static void initTextStyles() {
        try {
            // prepare the font
            Font f = Font.getFont(
                    Font.FACE_MONOSPACE,
                    Font.STYLE_PLAIN,
                    Font.SIZE_SMALL);
            Assets.getImage(-1);
            Assets.setColor(-1);
            // Both styles use the same font and colours; if anything throws, the exception is
            // dropped and a style may stay null.
            DCWind3D.normalStyle = new TextStyle(f, 0xffffff, 0x000000);
            Assets.getImage(-1);
            Assets.setColor(-1);
            DCWind3D.highlightStyle = new TextStyle(f, 0xffffff, 0x000000);
            BattleView.setDefaultStyles(DCWind3D.normalStyle, DCWind3D.normalStyle, DCWind3D.normalStyle);

        } catch (Exception ignore) {
        }
    }


    /**
     * Submits a score to the highscore tables
     */
    public static void submitScore(int score) {

        if (GameScreen.cheatsEnabled) {
            return;
        }


        // Fetched here when no screen has been built yet.
        if (highscores == null) {
            highscores = Assets.getHighscoreScreen();
        }


        highscores.submitScores(0, new int[]{score}, null);
        if (Assets.getFeature(3) != null) {

            // Table -1 gets the score divided by 70 with integer division: 1400 gives 20, and 69
            // gives 0.
            highscores.submitScores(-1, new int[]{score / 70}, null);
        }

    }


    /**
     * plays the given sound, or stops the sound
     */
    public static void playSound(int sound, int loops, boolean stop) {
        // Stopping ignores the sound and loops arguments.
        if (stop) {

            Assets.stopSound();
            return;
        }

        Assets.startSound(sound, loops);

    }

    /**
     * shows or hides the soft keys
     */
    public static void setSoftKeys(boolean visible) {

        if (visible) {

            Assets.showSoftKeys();

        } else {
            Assets.hideSoftKeys();
        }
    }


}
