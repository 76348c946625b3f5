import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen
{

	/** Background clear colors; one is picked at random when a level is loaded. */
	private static final int[] BACKGROUND_COLORS =
	{
			0xfbebc8,
			0xaccdf7,
			0xfbdfd0
	};

	/**
	 * Current screen phase.
	 * 0 loads a level, 1 is gameplay, 2 waits after a finished run, 3 loads the
	 * intro story, 4 loads the ending, 5 shows the intro story and 6 the ending.
	 */
	public static int phase = 0;

	/** Screen size, refreshed at the start of each update cycle. */
	private static int width;
	private static int height;
	/**
	 * Time in ms of the last painted gameplay frame.
	 */
	private static long lastFrameTime;

	/** Elapsed time for the current frame, measured in seconds. */
	public static float frameTime;

	/**
	 * Asset loading step for the loading phases.
	 * Used by {@link #loadAssets()} to load one resource group per frame.
	 */
	public static int loadStep = 0;

	/** Current game mode, set by {@link #setMode(int, int)}. */
	public static int mode;

	/** HUD sprites: combo bar, digit fonts and pickup icons. */
	public static Sprite bonusBar;
	public static Sprite digitFont;
	public static Sprite smallDigitFont;
	public static Sprite fullSizeIcon;
	public static Sprite flashIcon;
	public static Sprite gustIcon;
	public static Sprite boostIcon;

	/** Backdrop panel of the loading screen. */
	public static BattleView loadingPanel;

	/** Logo shown on the loading screen and at the end of the intro flight. */
	public static Sprite logo;

	/** Remaining play time in seconds and the current score. */
	public static float timeLeft;
	public static int score;

	/** Set when the level is over; closing the next dialog moves on. */
	public static boolean levelFinished;

	/** Floating labels: world positions and, per label, its value (x) and age (y). */
	public static Vector labelPositions;
	public static Vector labelValues;

	/** Level that is loaded next. */
	public static int currentLevel;
	/**
	 * Round of mode 1: 0 and 1 form the first wave, and later rounds alternate normal and bonus
	 * levels.
	 */
	public static int round;
	/**
	 * 0..4, raised every three rounds from round 2.
	 */
	public static int difficulty;
	/**
	 * -1 before the first tutorial load, then 0..4.
	 */
	public static int tutorialStep;

	/** Delays before the tutorial hints are shown. */
	public static float firstHintTimer;
	public static float secondHintTimer;
	public static float thirdHintTimer;
	public static float lastHintTimer;

	/** Modal dialog; while it is shown it receives all key input. */
	public static BattleView dialog;

	/** Set when a level or screen starts; the first update shows its intro. */
	public static boolean justStarted;

	/** True while the remaining time is converted into score. */
	public static boolean tallying;
	public static float tallyTimer;

	/** Bounds of the current dialog. */
	public static int dialogX;
	public static int dialogY;
	public static int dialogWidth;
	public static int dialogHeight;

	/** True when the dialog offers the two choice soft keys. */
	public static boolean choiceDialog;

	/** True until the completion dialog of the level has been shown or declined. */
	public static boolean completionPending;

	public static int cameraMode;

	/** True while the camera flies along its preview path. */
	public static boolean flyoverActive;

	/** Height factor (0..1) of the black letterbox bars. */
	public static float letterbox;

	/** Cheat state, unlocked by a typed key sequence. */
	public static boolean cheatsEnabled;
	public static boolean cheatDialogOpen;
	/**
	 * Four bits from each of the last eight key presses.
	 */
	private static int cheatCode;

	/** Intro flight state. */
	public static float introTime;
	public static Critter introActor;

	/** Queued key events, two ints per event: key code and event type. */
	private static int[] keyQueue = new int[ 40 ];
	/**
	 * Number of queued events; at most 20 fit in keyQueue.
	 */
	private static int queuedKeys = 0;

	/** Sliding popup message shown across the screen for three seconds. */
	private static boolean messageVisible;
	private static String messageText;
	private static float messageTime;

	/** Loading progress percentage (0..100) for the loading bar. */
	private static int loadProgress;

	/** Skyline screen sprites. */
	private static Sprite higherRankFigure;
	private static Sprite lowerRankFigure;
	private static Sprite sameRankFigure;
	private static Sprite companionFigure;
	private static Sprite skylineLeft;
	private static Sprite skylineRight;

	/** Ticker screen sprites. */
	private static Sprite presenter;
	private static Sprite cornerSprite;
	private static Sprite tickerStrip;
	private static int tickerTime;

	/** Backdrop screen sprites. */
	private static Sprite openingFigure;
	private static Sprite closingFigure;
	private static Sprite horizon;

	/** Story image that is panned along a path of points. */
	private static Sprite storyImage;
	private static int[] storyPath;
	private static int pathSegment;
	private static int segmentTime;

	/** Backdrops of the ticker screen, picked by rank. */
	private static Sprite[] rankBackdrops;

	/**
	 * Ticker scroll in pixels, its clock in ms, and whether the text left the screen this frame.
	 */
	private static int tickerOffset;
	private static int tickerClock;
	private static boolean tickerDone;

	/** Time of the line-by-line text reveal. */
	private static int textClock;

	/* Story texts */
	private static String[] openingLines;
	private static String[] cityIntroLines;
	private static String tickerText;
	private static String[] cityOutroLines;
	private static String[] storyLines;
	private static String[] closingLines;
	private static String[] arcadeIntroLines;
	private static String rankCaption;

	/** Names of all ranks in the ranking table. */
	public static String[] rankNames;

	/** News headline of the ending for each rank of the ranking table. */
	private static String[] rankNews;

	/** Set once all text lines are revealed and the pause after them has passed. */
	public static boolean textFinished;

	/**
	 * The intro story runs steps 0..5. The ending uses 2 for the ticker and 1 for the ranking.
	 */
	private static int introStep;

	/** Star positions of the backdrop. */
	private static int[] starX;
	private static int[] starY;

	/**
	 * Milliseconds spent on the opening backdrop.
	 */
	private static int openingTime;

	/** Ranking animation state. */
	private static int rankAnimTime;
	private static boolean rankScrollStarted;
	private static int rankScrollTime;

	/** Duration of each story path segment in milliseconds. */
	private static final int[] SEGMENT_DURATIONS =
	{
			3300, 2200, 2800, 2200, 1800, 2200, 5800
	};

	/** Prepares the camera and music once a level has been loaded. */
	private static void beginLevel()
	{
		updateMenuKeys();
		CameraRig.resetDefaults();
		if( mode == 4 )
		{
			startIntro();
			// A tiny step places the camera before the first frame.
			updateIntro( 0.001f );
		}
		else
		{
			CameraRig.cameraPos = new Vec3( WindScene.focusPos );
			startFlyover();
		}
		// A resumed game skips the music start. Outside mode 4 the flag is cleared here; in mode 4
		// it stays set.
		if( DCWind3D.justResumed )
		{
			if( mode != 4 )
			{
				DCWind3D.justResumed = false;
				return;
			}
		}
		else
		{
			DCWind3D.playSound( 65540, -1, false );
		}
	}

	private static void stopMusic()
	{
		DCWind3D.playSound( -1, -1, true );
	}

	/**
	 * Applies a new gameplay mode from the menu.
	 * Some modes start immediately, while others show their intro story first.
	 */
	public static void setMode( int newMode, int startLevel )
	{
		mode = newMode;
		score = 0;
		round = 0;
		difficulty = 0;
		// Every new mode starts with 5 gusts, a score of 0 and round 0.
		WindScene.gustCount = 5;
		loadStep = 0;
		dialog = null;
		messageVisible = false;
		levelFinished = false;
		tallying = false;
		if( mode == 1 )
		{
			// The intro story is shown only on the first start.
			if( !CityGame.unlocked[ 24 ] )
			{
				CityGame.unlocked[ 24 ] = true;
				phase = 3;
				return;
			}
			setLevel( GameTables.firstWaveLevels[ 0 ] );
			return;
		}
		if( mode == 0 )
		{
			CityGame.cityActive = true;
			CityGame.stage = 0;
			if( !CityGame.unlocked[ 25 ] )
			{
				CityGame.unlocked[ 25 ] = true;
				phase = 3;
				return;
			}
			setLevel( 26 );
			return;
		}
		if( mode == 2 )
		{
			// -1 so that the first load runs step 0.
			tutorialStep = -1;
			WindScene.windLevel = GameTables.thresholds[ 5 ];
			setLevel( GameTables.tutorialLevels[ 0 ] );
			return;
		}
		if( mode == 3 )
		{
			setLevel( startLevel );
			return;
		}
		if( mode == 4 )
		{
			setLevel( 0 );
		}
	}

	/**
	 * Starts a level by recording its id and resetting the per-level state.
	 * Asset loading and scene construction are deferred to {@link #loadAssets()}.
	 */
	public static void setLevel( int level )
	{
		currentLevel = level;
		loadStep = 0;
		loadProgress = 0;
		levelFinished = false;
		// Loading sets justStarted again when it finishes.
		justStarted = false;
		phase = 0;
		completionPending = true;
	}

	/**
	 * Queues a key event for processing on the next update tick.
	 * Events are dropped when the queue is full.
	 */
	public static void queueKeyEvent( int keyCode, int eventType )
	{
		// Two ints per slot: one for key code, one for event type.
		int offset = queuedKeys * 2;

		if( offset < keyQueue.length )
		{
			keyQueue[ offset + 0 ] = keyCode;
			keyQueue[ offset + 1 ] = eventType;
			queuedKeys++;
		}
	}

	private static void handleKey( int keyCode, int eventType )
	{
		// While a popup message slides, every key is ignored, including dialog confirmation. A
		// result dialog can be closed only after the three-second message ends.
		if( messageVisible )
		{
			return;
		}
		if( !cheatsEnabled && eventType == 0 )
		{
			// Collects the last typed digits; a fixed sequence unlocks the cheats.
			cheatCode = cheatCode << 4 | ( keyCode - 48 ) & 0xf;
			// The int holds four bits from each of the last eight key presses, so older presses
			// shift out. Any key adds bits, not only digits.
			if( cheatCode == -1805413591 )
			{
				cheatsEnabled = true;
				DCWind3D.buildLevelScreens( false );
				showDialog( Assets.getString( 177 ), -1, false );
			}
		}
		if( dialog != null )
		{
			if( cheatsEnabled && cheatDialogOpen && eventType == 0 )
			{
				if( mode == 0 && CityGame.isActive() )
				{
					switch( Assets.actionFor( keyCode ) )
					{
						case 1:
							CityGame.cheatUnlockAll = true;
							break;
						case 2:
							CityGame.addCheatBonus( 100 );
							break;
						case 3:
							CityGame.addCheatBonus( 1000 );
							break;
						default:
							break;
					}
				}
				if( mode == 1 || mode == 3 || mode == 2 || mode == 0 && !CityGame.isActive() )
				{
					switch( Assets.actionFor( keyCode ) )
					{
						case 1:
							WindScene.simulateSteps( 1 );
							break;
						case 2:
							WindScene.simulateSteps( 6 );
							break;
						case 3:
							Terrain.completeLevel();
							break;
						default:
							break;
					}
				}
			}
			dialog.handleKey( keyCode, eventType );
			// Confirmation is either soft command 1 or a press that maps to the 5 key.
			if( eventType == 3 && keyCode == 1 || eventType == 0 && Assets.mapKey( keyCode ) == Canvas.KEY_NUM5 )
			{
				// Confirming the dialog.
				if( tallying )
				{
					// First confirmation converts the whole remaining time at once.
					if( timeLeft > 1.0f )
					{
						// The cast binds before the multiplication: 12.7 s left gives 12 * 50 =
						// 600 points, and the fraction is dropped.
						score += ( int ) timeLeft * 50;
						timeLeft = 0.0f;
						showScoreDialog();
						return;
					}
					tallying = false;
					loadStep = 0;
					round++;
					// Rounds 0 and 1 come from firstWaveLevels. From round 2 on, even rounds take
					// normalLevels and odd rounds take bonusLevels, both indexed by ( round - 2 )
					// modulo the normalLevels length, so bonusLevels needs at least that many
					// entries. Round 3 uses bonusLevels[ 1 ] and round 4 uses normalLevels[ 2 ].
					if( round >= 2 )
					{
						int index = ( round - 2 ) % GameTables.normalLevels.length;
						if( round % 2 == 1 )
						{
							currentLevel = GameTables.bonusLevels[ index ];
						}
						else
						{
							currentLevel = GameTables.normalLevels[ index ];
						}
						// Difficulty rises by one every three rounds and stops at 4. Rounds 2 to 4
						// give 0, round 5 gives 1, and round 14 and later give 4.
						difficulty = Math.min( ( round - 2 ) / 3, 4 );
						WindScene.gustCount = 5;
					}
					else
					{
						currentLevel = GameTables.firstWaveLevels[ round ];
						difficulty = 0;
						// After the increment only round 1 reaches this branch, so it gets 4
						// gusts; round 0 keeps the 5 set by setMode.
						WindScene.gustCount = 3 + round;
					}
					phase = 0;
					stopMusic();
					dialog = null;
					cheatDialogOpen = false;
					updateMenuKeys();
					return;
				}
				dialog = null;
				cheatDialogOpen = false;
				// A dialog shown during play only pauses it. Closing it resumes play unless the
				// level is over.
				if( !levelFinished )
				{
					updateMenuKeys();
					return;
				}
				if( mode == 1 )
				{
					DCWind3D.playSound( -1, -1, true );
					phase = 2;
					return;
				}
				if( mode == 0 )
				{
					setLevel( 26 );
					stopMusic();
					CityGame.nextTurn();
					return;
				}
				if( mode == 2 )
				{
					if( tutorialStep == 4 )
					{
						DCWind3D.playSound( -1, -1, true );
						phase = 2;
						return;
					}
					phase = 0;
					loadStep = 0;
					return;
				}
			}
			else
			{
				// Choice key 2 closes the dialog. In city mode it also reloads level 26 and starts
				// the next turn.
				if( eventType == 3 && keyCode == 2 )
				{
					if( mode == 0 )
					{
						setLevel( 26 );
						stopMusic();
						CityGame.nextTurn();
					}
					dialog = null;
					return;
				}
				// Choice key 7 declines. Clearing completionPending keeps updateCareer from
				// opening the completion dialog again on this level.
				if( eventType == 3 && keyCode == 7 )
				{
					completionPending = false;
					dialog = null;
					updateMenuKeys();
				}
			}
			return;
		}
		// Input routing for gameplay and story screens.
		switch( phase )
		{
			case 0:
			case 3:
				return;
			case 1:
				if( flyoverActive )
				{
					if( eventType == 3 && keyCode == 14 || eventType == 0 && Assets.mapKey( keyCode ) == Canvas.KEY_NUM5 )
					{
						// Skips the camera preview.
						flyoverActive = false;
						CameraRig.playing = false;
						CameraRig.resetDefaults();
						updateMenuKeys();
						return;
					}
					break;
				}
				// choiceDialog is set after showDialog because that call clears it.
				if( eventType == 3 && keyCode == 4003 )
				{
					showDialog( Assets.getString( 73 ), -1, false );
					choiceDialog = true;
					Assets.addCommand( 2, 0 );
					Assets.addCommand( 7, 0 );
				}
				if( cheatsEnabled && eventType == 0 && Assets.actionFor( keyCode ) == 0 )
				{
					// Opens the cheat dialog.
					if( mode == 0 && CityGame.isActive() )
					{
						showDialog( Assets.getString( 178 ), -1, false );
						cheatDialogOpen = true;
					}
					if( mode == 1 || mode == 3 || mode == 2 || mode == 0 && !CityGame.isActive() )
					{
						showDialog( Assets.getString( 179 ), -1, false );
						cheatDialogOpen = true;
					}
				}
				if( cheatsEnabled && eventType == 0 && keyCode == Canvas.KEY_POUND )
				{
					// Cheat: extra time.
					timeLeft += 20.0f;
				}
				if( mode == 0 && CityGame.isActive() )
				{
					CityGame.handleInput( keyCode, eventType );
					return;
				}
				if( mode == 4 )
				{
					if( eventType == 3 && keyCode == 14 || eventType == 0 && Assets.mapKey( keyCode ) == Canvas.KEY_NUM5 )
					{
						// Skips the intro flight.
						phase = 0;
						DCWind3D.showScreen( 2 );
						return;
					}
					break;
				}
				WindScene.handleKey( keyCode, eventType );
				break;
			case 5:
			case 6:
				// Skipping jumps straight to the first level of mode 0 or 1. In other modes the
				// skip does nothing.
				if( phase == 5 && ( eventType == 3 && keyCode == 14 || eventType == 0 && Assets.mapKey( keyCode ) == Canvas.KEY_NUM5 ) )
				{
					// Skips the story.
					if( mode == 0 )
					{
						setLevel( 26 );
					}
					else if( mode == 1 )
					{
						setLevel( GameTables.firstWaveLevels[ 0 ] );
					}
				}
				if( phase == 6 && ( eventType == 3 && keyCode == 1 || eventType == 0 && Assets.mapKey( keyCode ) == Canvas.KEY_NUM5 ) )
				{
					// During the ending, the first confirmation leaves the news ticker for the
					// ranking and restarts its name scroll. The next confirmation loads level 26.
					if( introStep == 2 )
					{
						introStep = 1;
						rankScrollTime = 0;
						return;
					}
					setLevel( 26 );
					return;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Core game loop, called every frame.
	 * Processes queued input, manages dialogs, drives phase transitions,
	 * and delegates per-phase simulation to the appropriate systems.
	 */
	public static final void update( int delta )
	{
		// Events are handled in arrival order before anything else this frame, and then the whole
		// queue is emptied.
		if( queuedKeys > 0 )
		{
			for( int i = 0; i < queuedKeys; i++ )
			{
				handleKey( keyQueue[ i * 2 + 0 ], keyQueue[ i * 2 + 1 ] );
			}
			queuedKeys = 0;
		}
		if( messageVisible )
		{
			messageTime += frameTime;
			if( messageTime > 3.0f )
			{
				messageVisible = false;
				updateMenuKeys();
			}
		}
		// The milestone flash is advanced before the dialog check, so it keeps animating while a
		// dialog is open.
		if( mode == 0 && CityGame.isActive() && CityGame.milestoneFlashTime > 0 )
		{
			CityGame.milestoneFlash.update( delta );
			CityGame.milestoneFlashTime -= delta;
		}
		try
		{
			// Screen size is read every update, because paint and the HUD use these fields.
			width = Assets.screenWidth();
			height = Assets.screenHeight();
			// An open dialog freezes the scene: only the dialog and the score tally run, and
			// update returns before the phase logic. While a message is visible this block is
			// skipped, so the phase logic keeps running under the message.
			if( dialog != null && !messageVisible )
			{
				dialog.update( delta );
				// Converts the remaining time into score, one second every 0.1 s.
				if( tallying && mode == 1 )
				{
					tallyTimer -= frameTime;
					if( tallyTimer <= 0.0f && timeLeft > 1.0f )
					{
						tallyTimer = 0.1f;
						score += 50;
						timeLeft -= 1.0f;
						showScoreDialog();
						return;
					}
				}
				return;
			}
			switch( phase )
			{
				case 0:
				case 3:
				case 4:
					loadProgress = loadAssets();
					// Loading runs one step per frame. Phases 3 and 4 lead to the intro story and
					// the ending, and phase 0 leads to gameplay.
					if( loadProgress >= 100 )
					{
						if( phase == 3 )
						{
							phase = 5;
							startStory();
							updateMenuKeys();
							break;
						}
						if( phase == 4 )
						{
							phase = 6;
							startEnding();
							updateMenuKeys();
							break;
						}
						if( phase == 0 )
						{
							phase = 1;
						}
					}
					break;
				case 1:
					if( cheatsEnabled )
					{
						// With cheats on, the score is held at 0 every frame.
						score = 0;
					}
					if( mode == 0 && CityGame.isActive() )
					{
						CityGame.update( delta );
					}
					else
					{
						if( mode == 4 )
						{
							WindScene.update( frameTime, flyoverActive );
							Terrain.update( frameTime );
							updateIntro( frameTime );
						}
						else
						{
							CameraRig.update( frameTime, cameraMode );
							WindScene.update( frameTime, flyoverActive );
							Terrain.update( frameTime );
						}
						if( mode == 1 )
						{
							fullSizeIcon.update( delta );
							flashIcon.update( delta );
							gustIcon.update( delta );
							boostIcon.update( delta );
						}
						if( !flyoverActive )
						{
							// The countdown uses at most 0.3 s per frame and never goes below
							// zero.
							timeLeft -= Math.min( frameTime, 0.3f );
							timeLeft = Math.max( timeLeft, 0.0f );
							if( mode == 1 )
							{
								updatePlaying();
							}
							else if( mode == 0 )
							{
								updateCareer();
							}
							else if( mode == 2 )
							{
								updateTutorial();
							}
						}
						else
						{
							flyoverActive = !CameraRig.isFinished();
						}
						if( flyoverActive )
						{
							// The bars change by 0.4 per second, so a full open or close takes 2.5
							// s. The value is kept in 0..1.
							letterbox += frameTime * 0.4f;
						}
						if( !flyoverActive )
						{
							letterbox -= frameTime * 0.4f;
						}
						letterbox = Math.min( letterbox, 1.0f );
						letterbox = Math.max( letterbox, 0.0f );
					}
					// frameTime is measured in paint and zeroed here, so a second update before
					// the next paint advances nothing. The simulation clock moves only with
					// painted frames.
					frameTime = 0.0f;
					break;
				case 5:
				case 6:
					if( justStarted )
					{
						if( DCWind3D.justResumed )
						{
							DCWind3D.justResumed = false;
						}
						else if( phase == 6 )
						{
							DCWind3D.playSound( 65541, -1, false );
						}
						else
						{
							DCWind3D.playSound( 65537, -1, false );
						}
						justStarted = false;
						updateMenuKeys();
					}
					updateStory( delta );
					break;
				default:
					break;
			}
		}
		catch( Exception ex )
		{
		}
	}

	/**
	 * Loads assets in small steps so that the loading bar can update
	 * smoothly. Returns the loading percentage after the current step.
	 */
	private static int loadAssets()
	{
		// Starts at 100, so a call past the last step reports loading as done, as does a step that
		// throws before it sets progress.
		int progress = 100;
		// No soft keys are offered while loading.
		Assets.clearCommands();
		try
		{
			if( phase != 3 && phase != 4 )
			{
				if( phase == 0 )
				{
					switch( loadStep )
					{
						case 0:
							DCWind3D.playSound( -1, -1, true );
							System.gc();
							progress = 0;
							loadStep++;
							break;
						case 1:
							FastMath.init();
							// The city mode always uses a white background.
							if( mode == 0 )
							{
								Scene3D.setClearColor( 0xffffff );
							}
							else
							{
								int index = Terrain.randomInt( BACKGROUND_COLORS.length );
								Scene3D.setClearColor( BACKGROUND_COLORS[ index ] );
							}
							labelPositions = new Vector();
							labelValues = new Vector();
							progress = 1;
							loadStep++;
							break;
						case 2:
							Terrain.reset( currentLevel );
							loadStep++;
							progress = 5;
							break;
						case 3:
						{
							int chunkProgress = Terrain.loadNextChunk();
							// Terrain chunks fill 5..85 percent: a chunk progress of 50 shows 45.
							progress = 5 + 80 * chunkProgress / 100;
							if( chunkProgress >= 100 )
							{
								loadStep++;
							}
							break;
						}
						case 4:
							WindScene.init( Terrain.playerPosition );
							loadStep++;
							progress = 90;
							break;
						case 5:
							if( bonusBar == null )
							{
								bonusBar = new Sprite( Sprite.loadData( 131152 ), false );
							}
							if( digitFont == null )
							{
								digitFont = new Sprite( Sprite.loadData( 131147 ), true );
							}
							if( smallDigitFont == null )
							{
								smallDigitFont = new Sprite( Sprite.loadData( 131134 ), true );
							}
							// Pickup icons are loaded only for mode 1, and the HUD draws them only
							// in that mode.
							if( fullSizeIcon == null && mode == 1 )
							{
								fullSizeIcon = new Sprite( Sprite.loadData( 393239 ), true );
								flashIcon = new Sprite( Sprite.loadData( 393242 ), true );
								gustIcon = new Sprite( Sprite.loadData( 393245 ), true );
								boostIcon = new Sprite( Sprite.loadData( 393233 ), true );
							}
							loadStep++;
							progress = 92;
							break;
						case 6:
							// Resetting the frame clock here keeps the loading time out of the
							// first frameTime.
							lastFrameTime = System.currentTimeMillis();
							justStarted = true;
							letterbox = 0.0f;
							if( mode == 1 )
							{
								// Rounds beyond timeLimits reuse its last entry. Odd rounds inside
								// its range read bonusTimeLimits at the same index, so that table
								// must be at least as long.
								if( round >= GameTables.timeLimits.length )
								{
									int last = GameTables.timeLimits.length - 1;
									timeLeft = GameTables.timeLimits[ last ];
								}
								else if( round % 2 == 1 )
								{
									timeLeft = GameTables.bonusTimeLimits[ round ];
								}
								else
								{
									timeLeft = GameTables.timeLimits[ round ];
								}
								WindScene.windLevel = GameTables.thresholds[ 3 ];
								beginLevel();
								loadStep++;
								progress = 100;
							}
							else if( mode == 0 )
							{
								// City loading repeats this step every frame until CityGame
								// reports 100, showing 92..99 percent meanwhile.
								int cityProgress = 100;
								if( CityGame.isActive() )
								{
									cityProgress = CityGame.loadStep();
									progress = 92 + 7 * cityProgress / 100;
								}
								if( cityProgress >= 100 )
								{
									loadStep++;
									timeLeft = 70.0f;
									progress = 100;
									if( CityGame.isActive() )
									{
										CityGame.enterCity();
									}
									else
									{
										beginLevel();
										WindScene.gustCount = CityGame.trophyLevel();
									}
								}
							}
							else if( mode == 2 )
							{
								// tutorialStep starts at -1 from setMode, so the first load runs
								// step 0. Each later load advances one step.
								startTutorialStep( tutorialStep + 1 );
								beginLevel();
								loadStep++;
								progress = 100;
							}
							else if( mode == 3 || mode == 4 )
							{
								beginLevel();
								loadStep++;
								progress = 100;
							}
							Terrain.updateBounds( CameraRig.getCameraX(), CameraRig.getCameraZ(), CameraRig.getDirX(), CameraRig.getDirZ() );
							break;
						default:
							break;
					}
				}
			}
			else
			{
				// Story screen assets.
				switch( loadStep )
				{
					case 0:
						DCWind3D.playSound( -1, -1, true );
						System.gc();
						progress = 0;
						loadStep++;
						break;
					case 1:
						if( presenter == null )
						{
							presenter = new Sprite( Sprite.loadData( 196621 ), true );
							tickerStrip = new Sprite( Sprite.loadData( 262167 ), true );
							cornerSprite = new Sprite( Sprite.loadData( 327703 ), true );
							int[] ids = new int[] { 327710, 327705, 262172, 196611, 196609, 327708, 131318 };
							rankBackdrops = new Sprite[ ids.length ];
							for( int i = 0; i < ids.length; i++ )
							{
								rankBackdrops[ i ] = new Sprite( Sprite.loadData( ids[ i ] ), true );
							}
						}
						progress = 10;
						loadStep++;
						break;
					case 2:
						if( higherRankFigure == null )
						{
							higherRankFigure = new Sprite( Sprite.loadData( 196637 ), true );
							lowerRankFigure = new Sprite( Sprite.loadData( 327693 ), true );
							sameRankFigure = new Sprite( Sprite.loadData( 327712 ), true );
							companionFigure = new Sprite( Sprite.loadData( 196613 ), true );
							skylineLeft = new Sprite( Sprite.loadData( 196619 ), true );
							skylineRight = new Sprite( Sprite.loadData( 262174 ), true );
						}
						progress = 30;
						loadStep++;
						break;
					case 3:
						// Story image and its path: a point count, then five values per
						// point, of which the second and third are the x and y coordinates.
						if( storyImage == null )
						{
							storyImage = new Sprite( Sprite.loadData( 262175 ), false );
							short[] data = storyImage.getData();
							int pos = storyImage.getDataOffset();
							short count = data[ pos++ ];
							// paintAnimation reads point pathSegment + 1, so the image must carry
							// one more point than SEGMENT_DURATIONS has entries, at least 8.
							storyPath = new int[ count << 1 ];
							for( int i = 0; i < count; i++ )
							{
								pos++;
								storyPath[ ( i << 1 ) + 0 ] = data[ pos++ ];
								storyPath[ ( i << 1 ) + 1 ] = data[ pos++ ];
								pos++;
								pos++;
							}
						}
						progress = 60;
						loadStep++;
						break;
					case 4:
						// Wrap long texts into lines using the normal body font.
						openingLines = BattleView.wrapText( Assets.getString( 126 ), DCWind3D.normalStyle, Assets.screenWidth() - 12 );
						cityIntroLines = BattleView.wrapText( Assets.getString( 127 ), DCWind3D.normalStyle, Assets.screenWidth() - 12 );
						cityOutroLines = BattleView.wrapText( Assets.getString( 129 ), DCWind3D.normalStyle, Assets.screenWidth() - 12 );
						storyLines = BattleView.wrapText( Assets.getString( 130 ), DCWind3D.normalStyle, Assets.screenWidth() - 12 );
						closingLines = BattleView.wrapText( Assets.getString( 131 ), DCWind3D.normalStyle, Assets.screenWidth() - 12 );
						arcadeIntroLines = BattleView.wrapText( Assets.getString( 138 ), DCWind3D.normalStyle, Assets.screenWidth() - 12 );
						tickerText = Assets.getString( 128 );
						rankCaption = Assets.getString( 136 );
						progress = 70;
						loadStep++;
						break;
					case 5:
						if( openingFigure == null )
						{
							openingFigure = new Sprite( Sprite.loadData( 196616 ), true );
							closingFigure = new Sprite( Sprite.loadData( 196635 ), true );
							horizon = new Sprite( Sprite.loadData( 262165 ), true );
						}
						// Stars lie in the upper half of the screen. paintBackdrop shifts them
						// together with the sky.
						starX = new int[ 15 ];
						starY = new int[ 15 ];
						for( int i = 0; i < starX.length; i++ )
						{
							starX[ i ] = Terrain.randomInt( Assets.screenWidth() );
							starY[ i ] = Terrain.randomInt( Assets.screenHeight() >> 1 );
						}
						progress = 90;
						loadStep++;
						break;
					case 6:
						// Rank names from string ids 81 through 100.
						rankNames = new String[] {
								Assets.getString( 81 ), Assets.getString( 82 ), Assets.getString( 83 ), Assets.getString( 84 ),
								Assets.getString( 85 ), Assets.getString( 86 ), Assets.getString( 87 ), Assets.getString( 88 ),
								Assets.getString( 89 ), Assets.getString( 90 ), Assets.getString( 91 ), Assets.getString( 92 ),
								Assets.getString( 93 ), Assets.getString( 94 ), Assets.getString( 95 ), Assets.getString( 96 ),
								Assets.getString( 97 ), Assets.getString( 98 ), Assets.getString( 99 ), Assets.getString( 100 )
						};
						// Rank headlines from string ids 102 through 121.
						rankNews = new String[] {
								Assets.getString( 102 ), Assets.getString( 103 ), Assets.getString( 104 ), Assets.getString( 105 ),
								Assets.getString( 106 ), Assets.getString( 107 ), Assets.getString( 108 ), Assets.getString( 109 ),
								Assets.getString( 110 ), Assets.getString( 111 ), Assets.getString( 112 ), Assets.getString( 113 ),
								Assets.getString( 114 ), Assets.getString( 115 ), Assets.getString( 116 ), Assets.getString( 117 ),
								Assets.getString( 118 ), Assets.getString( 119 ), Assets.getString( 120 ), Assets.getString( 121 )
						};
						progress = 100;
						loadStep++;
						break;
					default:
						break;
				}
			}
		}
		catch( Exception ex )
		{
		}
		return progress;
	}

	/**
	 * Renders the current frame for the active phase.
	 * The popup message or dialog is drawn last so it stays on top.
	 */
	public static final void paint( Graphics g )
	{
		try
		{
			switch( phase )
			{
				case 0:
				case 3:
				case 4:
					paintLoading( g, loadProgress );
					break;
				case 1:
					if( mode == 0 && CityGame.isActive() )
					{
						g.setColor( 0xffffff );
					}
					else if( mode == 4 )
					{
						BattleView.drawGradient( g, 0, 0, width, height, 0x84cfff, 0xbdefff, 5 );
					}
					else
					{
						g.setColor( Scene3D.getClearColor() );
					}
					g.fillRect( 0, 0, width, height );
					Scene3D.reconfigure( 0, 0, width, height );
					Scene3D.beginFrame( g );
					if( mode == 0 && CityGame.isActive() )
					{
						CityGame.render3D();
					}
					else
					{
						CameraRig.updateEye();
						Terrain.renderEntities();
						WindScene.renderFrame();
					}
					Scene3D.endFrame( g );
					// The HUD is hidden behind a dialog. City mode keeps only its score bar.
					if( dialog == null )
					{
						paintGameHud( g );
					}
					else if( mode == 0 && CityGame.isActive() )
					{
						CityGame.paintScoreBar( g );
					}
					if( mode == 4 )
					{
						// The intro flight always shows full letterbox bars.
						letterbox = 1.0f;
					}
					if( letterbox > 0.0f )
					{
						// height / 7 is integer division before scaling. A 320 px screen gives 45
						// px bars at full size and 22 px at half.
						int barHeight = ( int ) ( height / 7 * letterbox );
						g.setColor( 0x000000 );
						g.fillRect( 0, 0, width, barHeight );
						g.fillRect( 0, height - barHeight, width, barHeight );
					}
					// Measured only while gameplay is painted and capped at 0.1 s, so a stall
					// cannot jump the simulation. lastFrameTime is reset when loading ends, so the
					// first frame does not include the loading time.
					frameTime = ( System.currentTimeMillis() - lastFrameTime ) * 0.001f;
					lastFrameTime = System.currentTimeMillis();
					if( frameTime > 0.1f )
					{
						frameTime = 0.1f;
					}
					break;
				case 5:
				case 6:
					paintStory( g );
					break;
				default:
					break;
			}

			// Draw the sliding popup message or the active dialog.
			if( messageVisible )
			{
				// The message enters from 20 px beyond the right edge during the first second and
				// rests centred until second two. It then leaves past the left edge during the
				// third second.
				float x = ( width >> 1 ) - ( DCWind3D.normalStyle.stringWidth( messageText ) >> 1 );
				if( messageTime < 1.0f )
				{
					x = Terrain.lerp( width + 20, x, messageTime );
				}
				if( messageTime > 2.0f )
				{
					x = Terrain.lerp( x, -DCWind3D.normalStyle.stringWidth( messageText ) - 20, messageTime - 2.0f );
				}
				DCWind3D.normalStyle.drawString( g, messageText, ( int ) x, ( height >> 1 ) - ( DCWind3D.normalStyle.getHeight() >> 1 ), Graphics.LEFT | Graphics.TOP );
			}
			else if( dialog != null )
			{
				// The dialog is not drawn while a message is visible.
				dialog.paint( g );
			}
		}
		catch( Exception ex )
		{
		}
	}

	/**
	 * Paints the gameplay HUD over the 3D scene: timer, score, combo bar,
	 * floating labels and the intro logo.
	 */
	private static void paintGameHud( Graphics g )
	{
		try
		{
			if( !flyoverActive )
			{
				if( mode == 0 )
				{
					if( mode == 0 && CityGame.isActive() )
					{
						CityGame.paint( g );
					}
					else
					{
						WindScene.paintHud( g );
						Terrain.render( g );
						paintTimer( g );
					}
				}
				else if( mode == 2 )
				{
					// The tutorial reveals the HUD from step 2 and the terrain overlay only in
					// step 4.
					if( tutorialStep >= 2 )
					{
						WindScene.paintHud( g );
					}
					if( tutorialStep == 4 )
					{
						Terrain.render( g );
					}
				}
				else if( mode == 1 )
				{
					Terrain.render( g );
					paintTimer( g );
					// Score display.
					int digitWidth = digitFont.getWidth();
					// The y argument is the digit width, the same row paintTimer uses, so the
					// score sits level with the timer at the right edge.
					paintDigits( g, score, width - digitWidth - 8, digitWidth, digitFont );
					// Combo bar while a combo is active.
					if( WindScene.multiplier >= 2 )
					{
						int[] colors = new int[] { 0xe1d521, 0x56e121, 0x21e1b2, 0xe12155, 0xe16021 };
						// A new random colour every frame makes the bar flicker.
						int color = colors[ Terrain.randomInt( colors.length ) ];

						int barWidth = bonusBar.getWidth();
						int barHeight = bonusBar.getHeight();
						int x = width >> 1;
						int y = height + ( bonusBar.getAnchorY() << 1 ) - barHeight;
						bonusBar.draw( g, x, y );
						int left = x - bonusBar.getAnchorX();
						int top = y - bonusBar.getAnchorY();
						g.setColor( color );
						// The fill spans the bar inside a 3 px border, scaled by the share of
						// combo time remaining.
						g.fillRect( left + 3, top + 3, ( int ) ( ( barWidth - 6 ) * ( WindScene.multiplierTimer / WindScene.multiplierDuration ) ), barHeight - 6 );
						// Combo multiplier number.
						int digitX = left + ( barWidth + 4 );
						digitFont.setFrame( 14 );
						digitFont.draw( g, digitX, top );
						digitX += digitFont.getWidth();
						int value = WindScene.multiplier;
						// paintDigits draws the last digit at x and earlier digits 8 px further
						// left. Each extra digit therefore moves the start 8 px right to keep the
						// number after the symbol; 12 shifts it by 8.
						while( value >= 10 )
						{
							value /= 10;
							digitX += 8;
						}
						paintDigits( g, WindScene.multiplier, digitX, top, digitFont );
					}
					// Floating labels and pickup icons.
					for( int i = 0; i < labelPositions.size(); i++ )
					{
						Vec3 position = ( Vec3 ) labelPositions.elementAt( i );
						Vec3 value = ( Vec3 ) labelValues.elementAt( i );
						float[] point = new float[] { position.x, position.y, position.z, 1.0f };
						Scene3D.projectPoint( point );
						// Labels with a projected depth value under 10 are not drawn.
						if( point[ 2 ] >= 10.0f )
						{
							int x = ( int ) point[ 0 ];
							int y = ( int ) point[ 1 ];
							if( value.x < 0.0f )
							{
								// Negative values select a pickup icon.
								int id = ( int ) value.x;
								Sprite icon = null;
								if( id == -20 )
								{
									icon = fullSizeIcon;
								}
								if( id == -21 )
								{
									icon = flashIcon;
								}
								if( id == -23 )
								{
									icon = gustIcon;
								}
								if( id == -22 )
								{
									icon = boostIcon;
								}
								if( icon != null )
								{
									icon.draw( g, x, y );
								}
							}
							else
							{
								// Two symbol frames followed by the amount.
								smallDigitFont.setFrame( 11 );
								smallDigitFont.draw( g, x, y );
								int digitX = x + smallDigitFont.getWidth();
								smallDigitFont.setFrame( 10 );
								smallDigitFont.draw( g, digitX, y );
								digitX += 8;
								int amount = ( int ) value.x;
								while( amount >= 10 )
								{
									amount /= 10;
									digitX += 8;
								}
								paintDigits( g, ( int ) value.x, digitX, y, smallDigitFont );
							}
						}
					}
				}
				else if( mode == 4 && introTime > 24.5f )
				{
					// The logo slides in at the end of the intro flight.
					int y = ( int ) Math.min( ( introTime - 24.5f ) * 150.0f, height >> 1 );
					// After 24.5 s the logo moves down 150 px per second and stops at mid-screen.
					logo.draw( g, width >> 1, y + logo.getAnchorY() - ( logo.getHeight() >> 1 ) );
				}
			}
			return;
		}
		catch( Exception ex )
		{
			return;
		}
	}

	/** Draws the loading screen with the logo and a progress bar. */
	private static void paintLoading( Graphics g, int progress )
	{
		// The panel and the logo are created on the first loading frame and reused.
		if( loadingPanel == null )
		{
			loadingPanel = new BattleView();
			loadingPanel.init( 0, 1, 0 );
			loadingPanel.setStyle( 1 );
			loadingPanel.setBounds( 0, 0, width, height );
			if( logo == null )
			{
				logo = new Sprite( Sprite.loadData( 65555 ), false );
			}
		}
		if( mode == 4 )
		{
			DCWind3D.showLoading( progress );
			return;
		}
		DCWind3D.logoSprite.setFrame( 50 );
		DCWind3D.fadeSprite.setFrame( 75 );
		DCWind3D.hintSprite.setFrame( 100 );
		loadingPanel.paint( g );
		logo.draw( g, width >> 1, ( height >> 1 ) + logo.getAnchorY() - ( logo.getHeight() >> 1 ) );
		// Loading bar below the logo.
		int barWidth = logo.getWidth();
		int barX = ( width >> 1 ) - ( barWidth >> 1 );
		g.setColor( 0xffffff );
		g.drawRect( barX, ( height >> 1 ) + 6 + logo.getHeight() / 2, barWidth, 5 );
		g.setColor( 0xff0000 );
		// The fill is the inner bar width times the progress. At 50 percent, a 100 px logo fills (
		// 100 - 2 ) * 50 / 100 = 49 px.
		g.fillRect( barX + 1, ( height >> 1 ) + 7 + logo.getHeight() / 2, ( barWidth - 2 ) * progress / 100, 4 );
	}

	/** Draws a right-aligned decimal number using a fixed-width glyph sprite. */
	private static void paintDigits( Graphics g, int number, int x, int y, Sprite font )
	{
		// Expects a number of zero or more. 305 draws 3 at x - 16, 0 at x - 8 and 5 at x. Glyphs
		// are 8 px apart whatever the sprite width.
		int rest = number / 10;
		int digit = number % 10;
		// Higher digits are drawn recursively to the left.
		if( rest > 0 )
		{
			paintDigits( g, rest, x - 8, y, font );
		}
		font.setFrame( digit );
		font.draw( g, x, y );
	}

	/**
	 * Draws the remaining time as mm:ss using the digit font strip.
	 */
	private static void paintTimer( Graphics g )
	{
		// Blink while the time is nearly exhausted.
		if( timeLeft <= 10.0f && timeLeft * 1000.0f % 200.0f > 100.0f )
		{
			return;
		}
		// 75.4 s shows 01:15. Minutes beyond 99 keep only their last two digits.
		int minutes = ( int ) ( timeLeft / 60.0f );
		int seconds = ( int ) timeLeft % 60;
		int x = digitFont.getWidth();
		int y = x;
		digitFont.setFrame( 13 );
		digitFont.draw( g, x, y );
		x += digitFont.getWidth();
		digitFont.setFrame( minutes / 10 % 10 );
		digitFont.draw( g, x, y );
		x += 8;
		digitFont.setFrame( minutes % 10 );
		digitFont.draw( g, x, y );
		x += 8;
		// Frame 12 is the glyph drawn between the minutes and the seconds.
		digitFont.setFrame( 12 );
		digitFont.draw( g, x, y );
		x += 8;
		digitFont.setFrame( seconds / 10 % 10 );
		digitFont.draw( g, x, y );
		x += 8;
		digitFont.setFrame( seconds % 10 );
		digitFont.draw( g, x, y );
	}

	/**
	 * Adds a short-lived floating label in world space.
	 * Positive amounts are also added to the remaining time.
	 */
	public static void addFloatingLabel( int amount, Vec3 position )
	{
		// The caller's vector itself is stored, and updatePlaying later moves it upward.
		labelPositions.addElement( position );
		// x holds the amount or an icon id, and y holds the age in seconds.
		labelValues.addElement( new Vec3( amount, 0.0f, 0.0f ) );
		// Negative icon ids add no time.
		timeLeft += Math.max( amount, 0 );
	}

	/**
	 * Displays a modal dialog containing text and an optional sprite.
	 * The small layout uses a compact panel, otherwise a nearly full-screen one.
	 */
	public static void showDialog( String text, int spriteId, boolean small )
	{
		// choiceDialog is cleared here, so callers that want the two choice keys must set it after
		// this call.
		choiceDialog = false;
		// Size is read again because a dialog can open before the first update sets it.
		width = Assets.screenWidth();
		height = Assets.screenHeight();
		dialog = new BattleView();
		dialog.init( 1, 2, 3 );
		dialog.setStyle( 4 );
		dialog.setAlignment( 1, 0 );
		dialog.setStyles( DCWind3D.highlightStyle, DCWind3D.highlightStyle, DCWind3D.highlightStyle );
		// The sprite, if any, comes first.
		int items = 0;
		if( spriteId != -1 )
		{
			dialog.setSpriteItem( 0, 1, null, new Sprite( Sprite.loadData( spriteId ), true ), 0 );
			items++;
		}
		dialog.setItem( items, 1, text, null, 0 );
		// On 240 x 320 the small layout is 180 x 160 at ( 30, 80 ). The large one is 230 x 240 at
		// ( 5, 40 ).
		if( small )
		{
			dialogWidth = width * 3 / 4;
			dialogHeight = height >> 1;
		}
		else
		{
			dialogWidth = width - 10;
			dialogHeight = height * 3 / 4;
		}
		dialogX = ( width >> 1 ) - ( dialogWidth >> 1 );
		dialogY = ( height >> 1 ) - ( dialogHeight >> 1 );
		dialog.setBounds( dialogX, dialogY, dialogWidth, dialogHeight );
		dialog.refresh();
	}

	/**
	 * Recomputes the soft-key mappings for the active phase.
	 * This must be called any time the game state changes.
	 */
	public static void updateMenuKeys()
	{
		// Every path starts from an empty command list.
		Assets.clearCommands();
		if( dialog != null )
		{
			dialog.refresh();
			if( choiceDialog )
			{
				Assets.clearCommands();
				Assets.addCommand( 2, 0 );
				Assets.addCommand( 7, 0 );
				return;
			}
		}
		else
		{
			// Mode 3 offers only command 9, even during its flyover.
			if( mode == 3 )
			{
				Assets.addCommand( 9, 0 );
				return;
			}
			if( phase == 5 || mode == 4 || flyoverActive )
			{
				// Story and preview screens can be skipped.
				Assets.addCommand( 14, 0 );
				return;
			}
			if( phase == 6 )
			{
				Assets.addCommand( 1, 0 );
				return;
			}
			Assets.addCommand( 9, 0 );
			if( mode == 0 )
			{
				if( CityGame.isActive() )
				{
					CityGame.updateCommands();
				}
				else
				{
					Assets.addCommand( 4003, 0 );
				}
			}
			WindScene.setReversed( false );
		}
	}

	/** Shows the result dialog with the remaining time and the score. */
	private static void showScoreDialog()
	{
		// Replaces an open dialog only; with no dialog it does nothing.
		if( dialog != null )
		{
			int seconds = ( int ) timeLeft;
			showDialog( Assets.formatString(
					Assets.getString( 164 ),
					new String[] { ( "" + seconds ), ( "" + score ) } ), -1, false );
		}
	}

	/** Starts a tutorial step and sets up its hint timers. */
	private static void startTutorialStep( int step )
	{
		tutorialStep = step;
		WindScene.gustCount = 0;
		levelFinished = false;
		// Step 0 is a 9-second round with four Fish placed at random inside the world. The other
		// steps only arm hint timers.
		if( tutorialStep == 0 )
		{
			WindScene.windLevel = GameTables.thresholds[ 5 ];
			WindScene.trailInterval = 2.0f;
			WindScene.targetDistance = 10.0f;
			timeLeft = 9.0f;
			WindScene.gustCount = 5;
			for( int i = 0; i < 4; i++ )
			{
				Terrain.hunters.addElement( new Fish( new Vec3(
						Terrain.randomFloat() * Terrain.worldSize,
						0.0f,
						Terrain.randomFloat() * Terrain.worldSize ) ) );
			}
		}
		else
		{
			if( tutorialStep == 1 )
			{
				firstHintTimer = 5.0f;
				secondHintTimer = 5.0f;
				// Timers of 0.1 s or 0.01 s bring the next hint almost at once after the previous
				// dialog closes. update does not reach this code while a dialog is open.
				thirdHintTimer = 0.1f;
				lastHintTimer = 3.0f;
				return;
			}
			if( tutorialStep == 2 )
			{
				firstHintTimer = 2.0f;
				secondHintTimer = 0.1f;
				return;
			}
			if( tutorialStep == 3 )
			{
				return;
			}
			if( tutorialStep == 4 )
			{
				firstHintTimer = 1.0f;
				secondHintTimer = 0.01f;
				thirdHintTimer = 0.01f;
				lastHintTimer = 3.0f;
				CityGame.chosenType = 0;
			}
		}
	}

	/**
	 * Per-frame logic of the round-based mode: round intro, the end of the run
	 * when the time runs out, floating labels and the level-complete tally.
	 */
	private static void updatePlaying()
	{
		if( justStarted )
		{
			justStarted = false;
			String msg;
			// Rounds 0 and 1 show their number. Later rounds show stage and step, with three steps
			// per stage: round 2 is 1-1, round 4 is 1-3 and round 5 is 2-1.
			if( round <= 1 )
			{
				msg = Assets.formatString(
						Assets.getString( 166 ),
						new String[] { ( "" + ( round + 1 ) ) } );
			}
			else
			{
				int stage = ( round - 2 ) / 3 + 1;
				int step = ( round - 2 ) % 3 + 1;
				msg = Assets.formatString(
						Assets.getString( 165 ),
						new String[] { ( "" + stage ), ( "" + step ) } );
			}
			showDialog( msg, -1, true );
		}
		else
		{
			CityGame.showTip( 20 );
		}
		// The !messageVisible check and the dialog opened here keep this block from running again.
		if( timeLeft <= 0.0f && !messageVisible )
		{
			// The first threshold not below the score gives the rank.
			int rank = 20;
			for( int i = 0; i < GameTables.rankScores.length; i++ )
			{
				if( score <= GameTables.rankScores[ i ] )
				{
					rank = i;
					break;
				}
			}
			String rankText = "";
			if( rank == 1 )
				rankText = Assets.getString( 139 );
			if( rank == 2 )
				rankText = Assets.getString( 140 );
			if( rank == 3 )
				rankText = Assets.getString( 141 );
			if( rank == 4 )
				rankText = Assets.getString( 142 );
			if( rank == 5 )
				rankText = Assets.getString( 143 );
			if( rank == 6 )
				rankText = Assets.getString( 144 );
			if( rank == 7 )
				rankText = Assets.getString( 145 );
			if( rank == 8 )
				rankText = Assets.getString( 146 );
			if( rank == 9 )
				rankText = Assets.getString( 147 );
			if( rank == 10 )
				rankText = Assets.getString( 148 );
			if( rank == 11 )
				rankText = Assets.getString( 149 );
			if( rank == 12 )
				rankText = Assets.getString( 150 );
			if( rank == 13 )
				rankText = Assets.getString( 151 );
			if( rank == 14 )
				rankText = Assets.getString( 152 );
			if( rank == 15 )
				rankText = Assets.getString( 153 );
			if( rank == 16 )
				rankText = Assets.getString( 154 );
			if( rank == 17 )
				rankText = Assets.getString( 155 );
			if( rank == 18 )
				rankText = Assets.getString( 156 );
			if( rank == 19 )
				rankText = Assets.getString( 157 );
			if( rank == 20 )
				rankText = Assets.getString( 158 );

			DCWind3D.submitScore( score );
			// Show the final score together with the rank text.
			showDialog( Assets.formatString(
					Assets.getString( 163 ),
					new String[] { ( "" + score ), rankText } ), -1, false );
			levelFinished = true;
			showMessage( Assets.getString( 307 ) );
		}
		for( int i = 0; i < labelPositions.size(); i++ )
		{
			Vec3 position = ( Vec3 ) labelPositions.elementAt( i );
			Vec3 value = ( Vec3 ) labelValues.elementAt( i );
			// Labels rise 220 units per second and are removed after 7 s. i-- keeps the loop from
			// skipping the element that moves into the freed slot.
			position.y += frameTime * 220.0f;
			value.y += frameTime;
			if( value.y > 7.0f )
			{
				labelPositions.removeElementAt( i );
				labelValues.removeElementAt( i );
				i--;
			}
		}
		// Level complete: start converting the remaining time into score.
		if( Terrain.finished && !messageVisible )
		{
			tallying = true;
			tallyTimer = 1.0f;
			// showScoreDialog only replaces an existing dialog, so an empty one is opened first.
			showDialog( "", -1, false );
			showScoreDialog();
			showMessage( Assets.getString( 308 ) );
		}
	}

	/** Per-frame logic of the city mode: hints, time-out and completion. */
	private static void updateCareer()
	{
		if( justStarted )
		{
			justStarted = false;
			if( !CityGame.unlocked[ 4 ] )
			{
				CityGame.showTip( 4 );
			}
			else if( !CityGame.unlocked[ 10 ] )
			{
				CityGame.showTip( 10 );
			}
			else
			{
				showDialog( Assets.getString( 176 ), -1, false );
			}
		}
		// Time is up.
		if( timeLeft <= 0.0f && !messageVisible )
		{
			showDialog( Assets.getString( 72 ), -1, false );
			levelFinished = true;
			showMessage( Assets.getString( 307 ) );
		}
		// Level complete.
		if( Terrain.finished && completionPending )
		{
			showDialog( Assets.getString( 71 ), -1, false );
			// The choice keys are added directly because showDialog clears choiceDialog.
			Assets.clearCommands();
			Assets.addCommand( 2, 0 );
			Assets.addCommand( 7, 0 );
			choiceDialog = true;
			levelFinished = true;
		}
	}

	/** Drives the staged tutorial: each step shows hints and ends on its own trigger. */
	private static void updateTutorial()
	{
		if( tutorialStep == 0 )
		{
			if( justStarted )
			{
				justStarted = false;
				showDialog( Assets.getString( 18 ), -1, false );
			}
			if( timeLeft <= 0.0f )
			{
				showDialog( Assets.getString( 19 ), -1, false );
				currentLevel = GameTables.tutorialLevels[ 1 ];
				levelFinished = true;
				return;
			}
		}
		else if( tutorialStep == 1 )
		{
			if( justStarted )
			{
				justStarted = false;
				showDialog( Assets.getString( 20 ), 131221, false );
			}
			if( firstHintTimer > 0.0f )
			{
				firstHintTimer -= frameTime;
				if( firstHintTimer <= 0.0f )
				{
					showDialog( Assets.getString( 21 ), 131170, false );
					return;
				}
			}
			else if( secondHintTimer > 0.0f )
			{
				// This hint's timer runs only while WindScene.reversed is set.
				if( WindScene.reversed )
				{
					secondHintTimer -= frameTime;
				}
				if( secondHintTimer <= 0.0f )
				{
					showDialog( Assets.getString( 22 ), 131208, false );
					return;
				}
			}
			else if( thirdHintTimer > 0.0f )
			{
				thirdHintTimer -= frameTime;
				if( thirdHintTimer <= 0.0f )
				{
					showDialog( Assets.getString( 23 ), 131203, false );
					return;
				}
			}
			else if( WindScene.pickups.size() > 0 )
			{
				lastHintTimer -= frameTime;
				if( lastHintTimer <= 0.0f )
				{
					showDialog( Assets.getString( 24 ), -1, false );
					currentLevel = GameTables.tutorialLevels[ 2 ];
					levelFinished = true;
					return;
				}
			}
		}
		else if( tutorialStep == 2 )
		{
			if( justStarted )
			{
				justStarted = false;
				showDialog( Assets.getString( 26 ), 131203, false );
			}
			// Step 2 waits until the wind level reaches thresholds[ 0 ].
			if( WindScene.windLevel >= GameTables.thresholds[ 0 ] )
			{
				if( firstHintTimer > 0.0f )
				{
					firstHintTimer -= frameTime;
					if( firstHintTimer <= 0.0f )
					{
						showDialog( Assets.getString( 27 ), 131206, false );
						return;
					}
				}
				else
				{
					secondHintTimer -= frameTime;
					if( secondHintTimer <= 0.0f )
					{
						showDialog( Assets.getString( 28 ), 131206, false );
						currentLevel = GameTables.tutorialLevels[ 3 ];
						levelFinished = true;
						return;
					}
				}
			}
		}
		else
		{
			if( tutorialStep == 3 )
			{
				if( justStarted )
				{
					justStarted = false;
					showDialog( Assets.getString( 29 ), -1, false );
				}
				Terrain.checkLevelComplete();
				if( Terrain.finished )
				{
					showDialog( Assets.getString( 30 ), -1, false );
					currentLevel = GameTables.tutorialLevels[ 4 ];
					levelFinished = true;
				}
				// Reset on every frame of step 3.
				WindScene.timeSinceToggle = 0.0f;
				return;
			}
			if( tutorialStep == 4 )
			{
				if( justStarted )
				{
					justStarted = false;
					showDialog( Assets.getString( 32 ), -1, false );
				}
				if( Terrain.finished )
				{
					showDialog( Assets.getString( 25 ), -1, false );
					currentLevel = GameTables.tutorialLevels[ 4 ];
					// Stepping back makes the next load call startTutorialStep( tutorialStep + 1
					// ), which replays step 4 on the level set above. handleKey ends the tutorial
					// only when it reads step 4 itself.
					tutorialStep--;
					levelFinished = true;
				}
				// Step 4 holds the scene at reduced speed on every frame.
				WindScene.speedScale = 0.3f;
				if( WindScene.windLevel >= GameTables.thresholds[ 0 ] )
				{
					if( firstHintTimer > 0.0f )
					{
						firstHintTimer -= frameTime;
						if( firstHintTimer <= 0.0f )
						{
							showDialog( Assets.getString( 31 ), 131179, false );
							return;
						}
					}
					else if( secondHintTimer > 0.0f )
					{
						secondHintTimer -= frameTime;
						if( secondHintTimer <= 0.0f )
						{
							showDialog( Assets.getString( 33 ), 131184, false );
							return;
						}
					}
					else if( thirdHintTimer > 0.0f )
					{
						thirdHintTimer -= frameTime;
						if( thirdHintTimer <= 0.0f )
						{
							showDialog( Assets.getString( 34 ), 131184, false );
							return;
						}
					}
					else
					{
						// lastHintTimer is reduced once per category-0 pickup on each frame.
						for( int i = 0; i < WindScene.pickups.size(); i++ )
						{
							Enemy target = ( Enemy ) WindScene.pickups.elementAt( i );
							if( target.category == 0 )
							{
								lastHintTimer -= frameTime;
								if( lastHintTimer <= 0.0f )
								{
									if( target.damage > 0.0f )
									{
										showDialog( Assets.getString( 35 ), -1, false );
									}
									else
									{
										showDialog( Assets.getString( 36 ), -1, false );
									}
									levelFinished = true;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Sets up the camera preview path over the level and starts the flyover.
	 */
	private static void startFlyover()
	{
		if( mode == 1 )
		{
			// Only rounds 0 to 4 get a preview. Later rounds start without one.
			if( round > 4 )
			{
				return;
			}
			// Circle around the four corners of the level.
			float far = Terrain.worldSize - 600.0f;
			float near = 600.0f;
			CameraRig.setPath(
					new Vec3[] {
							new Vec3( near, 0.0f, near ),
							new Vec3( far, 0.0f, near ),
							new Vec3( far, 0.0f, far ),
							new Vec3( near, 0.0f, far )
					},
					new float[] { 0.7853982f, 2.3561945f, 3.926991f, 5.4977875f },
					new float[] { 0.6f, 0.6f, 0.6f, 0.6f },
					new float[] { 1200.0f, 1200.0f, 1200.0f, 1200.0f },
					new float[] { 0.0f, 0.0f, 0.0f, 0.0f } );
		}
		else if( mode == 0 )
		{
			// Circle around the nearest object of the selected building type.
			Enemy nearest = null;
			// Only objects nearer than 100000 units can be chosen.
			float nearestDistance = 100000.0f;
			for( int i = 0; i < Terrain.gridSize; i++ )
			{
				for( int j = 0; j < Terrain.gridSize; j++ )
				{
					for( int k = 0; k < Terrain.cells[ j ][ i ].enemies.size(); k++ )
					{
						Enemy candidate = ( Enemy ) Terrain.cells[ j ][ i ].enemies.elementAt( k );
						if( candidate.category == 0 && candidate.subtype == CityGame.chosenType )
						{
							float distance = Vec3.distance( candidate.position, WindScene.focusPos );
							if( distance < nearestDistance )
							{
								nearest = candidate;
								nearestDistance = distance;
							}
						}
					}
				}
			}
			Vec3[] points = new Vec3[ 3 ];
			float[] angles = new float[ 3 ];
			float[] speeds = new float[ 3 ];
			float[] radii = new float[ 3 ];
			float[] pauses = new float[ 3 ];
			for( int i = 0; i < 3; i++ )
			{
				points[ i ] = new Vec3( nearest.position );
				// Three views 120 degrees apart circle the same object. The radius grows with
				// building height: a height of 100 gives 200 + 220 = 420.
				angles[ i ] = i * 6.2831855f / 3.0f;
				speeds[ i ] = 0.6f;
				radii[ i ] = 200.0f + GameTables.buildingHeights[ CityGame.chosenType ] * 2.2f;
				pauses[ i ] = 0.0f;
			}
			CameraRig.setPath( points, angles, speeds, radii, pauses );
		}
		else
		{
			if( mode != 3 )
			{
				return;
			}
			// Visit every remaining object.
			Vector targets = new Vector();
			for( int i = 0; i < Terrain.gridSize; i++ )
			{
				for( int j = 0; j < Terrain.gridSize; j++ )
				{
					for( int k = 0; k < Terrain.cells[ j ][ i ].enemies.size(); k++ )
					{
						Enemy candidate = ( Enemy ) Terrain.cells[ j ][ i ].enemies.elementAt( k );
						if( candidate.category == 0 )
						{
							targets.addElement( candidate.position );
						}
					}
				}
			}
			if( targets.size() > 0 )
			{
				Vec3[] points = new Vec3[ targets.size() ];
				float[] angles = new float[ targets.size() ];
				float[] speeds = new float[ targets.size() ];
				float[] radii = new float[ targets.size() ];
				float[] pauses = new float[ targets.size() ];
				for( int i = 0; i < targets.size(); i++ )
				{
					points[ i ] = new Vec3( ( Vec3 ) targets.elementAt( i ) );
					angles[ i ] = 6.2831855f * Terrain.randomFloat();
					speeds[ i ] = 0.4f;
					radii[ i ] = 500.0f;
					pauses[ i ] = 0.0f;
				}
				CameraRig.setPath( points, angles, speeds, radii, pauses );
			}
		}
		// Only modes 0, 1 and 3 reach this point. The others leave the flyover state as it was.
		letterbox = 0.0f;
		flyoverActive = true;
		updateMenuKeys();
	}

	/** Shows a popup message that slides across the screen. */
	private static void showMessage( String text )
	{
		messageVisible = true;
		messageText = text;
		messageTime = 0.0f;
		Assets.clearCommands();
	}

	/** Returns true if the current level is one of the bonus levels. */
	public static boolean isBonusLevel()
	{
		for( int i = 0; i < GameTables.bonusLevels.length; i++ )
		{
			if( currentLevel == GameTables.bonusLevels[ i ] )
			{
				return true;
			}
		}
		return false;
	}

	/** Initializes the intro flight over the level. */
	private static void startIntro()
	{
		introTime = 0.0f;
		introActor = new Critter( 2 );
		introActor.position = new Vec3( Terrain.worldSize * 0.5f, 500.0f, Terrain.worldSize + 500.0f );
		introActor.targetX = Terrain.worldSize * 0.5f;
		introActor.targetZ = 0.0f;
		introActor.update( 1.0f );
		Terrain.critters.addElement( introActor );
		CameraRig.pitch = 1.2f;
		WindScene.windLevel = GameTables.thresholds[ 4 ];
	}

	/**
	 * Animates the intro flight in four timed parts and returns to the menu
	 * after 30 seconds.
	 */
	private static void updateIntro( float delta )
	{
		// The parts run 0-8 s, 8-12 s, 12-16 s and 16-30 s. Each adds delta inside its branch, so
		// the time before the frame picks the part.
		if( introTime < 8.0f )
		{
			// Follow the actor from behind.
			introTime += delta;
			CameraRig.cameraPos = new Vec3( introActor.position.x, introActor.position.y + 200.0f, introActor.position.z - ( 400.0f - introTime * 60.0f ) );
			CameraRig.fov = 40.0f + introTime * 3.0f;
			CameraRig.yaw = -1.5707964f;
			CameraRig.distance = 250.0f + introTime * 5.0f;
			// On leaving the first part the actor is moved near the far corner. The position is
			// set again after the five updates so that it stays there.
			if( introTime > 8.0f )
			{
				introActor.position = new Vec3( Terrain.worldSize - 400.0f, 500.0f, Terrain.worldSize - 400.0f );
				for( int i = 0; i < 5; i++ )
				{
					introActor.update( 1.0f );
				}
				introActor.position = new Vec3( Terrain.worldSize - 400.0f, 500.0f, Terrain.worldSize - 400.0f );
				CameraRig.pitch = 1.0f;
				CameraRig.distance = 200.0f;
			}
		}
		else if( introTime < 12.0f )
		{
			// The actor heads for the wind while the camera starts to shake.
			introTime += delta;
			introActor.targetX = WindScene.cameraPos.x;
			introActor.targetZ = WindScene.cameraPos.z;
			introActor.speed = 0.0f;
			CameraRig.yaw = -5.212389f;
			// The shake starts at 10 s and reaches 0.66 at 12 s.
			float shake = Math.max( ( introTime - 10.0f ) * 0.33f, 0.0f );
			Vec3 offset = new Vec3(
					( Terrain.randomFloat() - 0.5f ) * 40.0f * shake,
					( Terrain.randomFloat() - 0.5f ) * 40.0f * shake,
					( Terrain.randomFloat() - 0.5f ) * 40.0f * shake );
			CameraRig.cameraPos = new Vec3( introActor.position.x + offset.x, introActor.position.y + 200.0f + offset.y, introActor.position.z + offset.z );
		}
		else if( introTime < 16.0f )
		{
			// Follow the wind as it moves through the level.
			introTime += delta;
			introActor.targetX = WindScene.cameraPos.x;
			introActor.targetZ = WindScene.cameraPos.z;
			CameraRig.distance = 500.0f;
			CameraRig.fov = 50.0f;
			CameraRig.yaw = 0.5f;
			CameraRig.pitch = 1.3f;
			// For introTime in 12..16 the clamp always yields 5, so the offset is 100.
			float offset = Math.min( Math.max( 5.0f - ( introTime - 18.0f ), 0.0f ), 5.0f ) * 20.0f;
			CameraRig.cameraPos = new Vec3(
					WindScene.cameraPos.x + offset, WindScene.cameraPos.y + 100.0f, WindScene.cameraPos.z + offset );
			WindScene.cameraDistance = 50.0f;
			WindScene.cameraPos.x += delta * 50.0f;
			WindScene.cameraPos.z += delta * 50.0f;
		}
		else
		{
			// Fixed view with a fading shake, then back to the menu.
			introTime += delta;
			// fade stays 1 until 20 s and reaches 0 near 23.3 s. The shake grows from 17 s and is
			// scaled by it.
			float fade = Math.max( 1.0f - Math.max( ( introTime - 20.0f ) * 0.3f, 0.0f ), 0.0f );
			float shake = Math.max( ( introTime - 17.0f ) * 0.15f, 0.0f ) * fade;
			Vec3 offset = new Vec3(
					( Terrain.randomFloat() - 0.5f ) * 25.0f * shake,
					( Terrain.randomFloat() - 0.5f ) * 25.0f * shake,
					( Terrain.randomFloat() - 0.5f ) * 25.0f * shake );
			CameraRig.cameraPos = new Vec3( 800.0f + offset.x, 30.0f + offset.y, 800.0f + offset.z );
			CameraRig.yaw = 3.1415927f;
			CameraRig.pitch = 0.4f;
			CameraRig.fov = 80.0f;
			CameraRig.distance = 800.0f;
			WindScene.cameraDistance = 50.0f;
			WindScene.cameraPos.x += delta * 120.0f;
			WindScene.cameraPos.z += delta * 60.0f;
			// After 30 s the intro ends on screen 2, and five frames are skipped.
			if( introTime > 30.0f )
			{
				phase = 0;
				DCWind3D.showScreen( 2 );
				DCWind3D.framesToSkip = 5;
			}
		}
		// Applied every frame to the whole track chain.
		for( ChainSegment segment = WindScene.trackHead; segment != null; segment = segment.child )
		{
			segment.spinRate = 0.6f;
			segment.fade = 0.3f;
		}
	}

	/** Draws the skyline screen with one of three center figures. */
	private static void paintSkyline( Graphics g, int figure )
	{
		g.setClip( 0, 0, Assets.screenWidth(), Assets.screenHeight() );
		g.setColor( 0x0f0803 );
		// The upper 65 percent is dark, 65 to 85 percent is a gradient, and the rest is ground.
		g.fillRect( 0, 0, Assets.screenWidth(), Assets.screenHeight() * 65 / 100 );
		BattleView.drawGradient( g, 0, Assets.screenHeight() * 65 / 100, Assets.screenWidth(), Assets.screenHeight() * 2 / 10 + 1, 0x0f0803, 0x8d804f, 4 );
		g.setColor( 0x8d804f );
		g.fillRect( 0, Assets.screenHeight() * 85 / 100, Assets.screenWidth(), Assets.screenHeight() * 2 / 10 + 1 );
		skylineLeft.draw( g, 0, Assets.screenHeight() >> 1 );
		skylineRight.draw( g, Assets.screenWidth(), Assets.screenHeight() >> 1 );
		if( figure == 0 )
		{
			lowerRankFigure.draw( g, Assets.screenWidth() * 3 / 10, Assets.screenHeight() * 65 / 100 );
		}
		else if( figure == 1 )
		{
			higherRankFigure.draw( g, Assets.screenWidth() * 3 / 10, Assets.screenHeight() * 65 / 100 );
		}
		else
		{
			sameRankFigure.draw( g, Assets.screenWidth() * 3 / 10, Assets.screenHeight() * 65 / 100 );
		}
		companionFigure.draw( g, Assets.screenWidth() * 7 / 10, Assets.screenHeight() * 65 / 100 );
	}

	/**
	 * Draws the ticker screen: an upper panel with a backdrop chosen by rank,
	 * a ground strip and a scrolling text line at the bottom.
	 */
	private static void paintTicker( Graphics g, String text, boolean intro )
	{
		try
		{
			// Backdrop chosen by the current rank.
			int type = 0;
			if( !intro )
			{
				// Rank bands map to backdrops: 15-19 to 1, 11-14 to 2, 8-10 to 3, 5-7 to 4, 1-4 to
				// 5 and 0 to 6. The intro and all other values use 0.
				if( CityGame.rank <= 19 && CityGame.rank >= 15 )
				{
					type = 1;
				}
				else if( CityGame.rank <= 14 && CityGame.rank >= 11 )
				{
					type = 2;
				}
				else if( CityGame.rank >= 8 )
				{
					type = 3;
				}
				else if( CityGame.rank >= 5 )
				{
					type = 4;
				}
				else if( CityGame.rank >= 1 )
				{
					type = 5;
				}
				else if( CityGame.rank == 0 )
				{
					type = 6;
				}
			}
			g.setClip( 0, 0, Assets.screenWidth(), Assets.screenHeight() );
			int textHeight = DCWind3D.highlightStyle.getHeight();
			int textWidth = DCWind3D.highlightStyle.stringWidth( text );
			int tickerHeight = textHeight * 2;
			// The ticker band is two text heights tall and ends two text heights above the bottom.
			int tickerY = Assets.screenHeight() - textHeight * 2 - tickerHeight;
			int groundHeight = Assets.screenHeight() / 13;
			int groundY = tickerY - groundHeight;
			// Upper panel.
			BattleView.drawGradient( g, 0, 0, Assets.screenWidth(), groundY, 0x0c0c1d, 0x2f4b65, 4 );
			cornerSprite.draw( g, Assets.screenWidth() / 16, Assets.screenWidth() / 16 );
			// Ground strip.
			g.setColor( 0x6e6552 );
			g.fillRect( 0, groundY, Assets.screenWidth(), groundHeight );
			g.setColor( 0 );
			g.fillRect( 0, groundY - 1, Assets.screenWidth(), 1 );
			g.setColor( 0x23201a );
			g.fillRect( 0, tickerY, Assets.screenWidth(), Assets.screenHeight() - tickerY );
			rankBackdrops[ type ].draw( g, Assets.screenWidth() - groundHeight * 2 / 3 - rankBackdrops[ type ].getWidth() + rankBackdrops[ type ].getAnchorX(), groundY - Assets.screenHeight() / 7 - rankBackdrops[ type ].getAnchorY() );
			presenter.draw( g, groundHeight * 2 / 3 + presenter.getAnchorX(), groundY - 1 );
			// Ticker strip.
			g.setColor( 0x080a10 );
			g.fillRect( 0, tickerY, Assets.screenWidth(), tickerHeight );
			g.setColor( 0xbe1a00 );
			g.fillRect( 0, tickerY, Assets.screenWidth(), 2 );
			tickerStrip.draw( g, 0, tickerY );
			DCWind3D.normalStyle.drawString( g, text, Assets.screenWidth() - tickerOffset, tickerY + tickerHeight / 2 - textHeight / 2, Graphics.LEFT | Graphics.TOP );
			tickerDone = false;
			// Done once the text's right end is 20 px past the left edge. tickerDone holds only
			// for this frame.
			if( textWidth - tickerOffset + Assets.screenWidth() < -20 )
			{
				// The text has left the screen; restart the ticker.
				tickerClock = 0;
				tickerDone = true;
			}
			return;
		}
		catch( Exception ex )
		{
			return;
		}
	}

	/** Pans the story image along its path and reveals the story text. */
	private static final void paintAnimation( Graphics g )
	{
		if( storyImage != null )
		{
			int screenWidth = Assets.screenWidth();
			int screenHeight = Assets.screenHeight();
			g.setColor( 0x20638e );
			g.fillRect( 0, 0, screenWidth, screenHeight );
			// Interpolate between the current and the next path point.
			int x1 = storyPath[ ( pathSegment << 1 ) + 0 ];
			int y1 = storyPath[ ( pathSegment << 1 ) + 1 ];
			int x2 = storyPath[ ( pathSegment + 1 << 1 ) + 0 ];
			int y2 = storyPath[ ( pathSegment + 1 << 1 ) + 1 ];
			// Linear movement between path points over the segment's duration, which must not be
			// zero.
			int x = x1 + ( x2 - x1 ) * segmentTime / SEGMENT_DURATIONS[ pathSegment ];
			int y = y1 + ( y2 - y1 ) * segmentTime / SEGMENT_DURATIONS[ pathSegment ];
			storyImage.draw( g, ( screenWidth >> 1 ) - x, ( screenHeight >> 1 ) - y );
			textClock = paintScroll( g, storyLines, textClock );
		}
	}

	/** Draws the sky backdrop with stars, ground and the opening or closing text. */
	private static final void paintBackdrop( Graphics g, int yOffset )
	{
		g.setClip( 0, 0, Assets.screenWidth(), Assets.screenHeight() );
		g.setColor( 0xffffff );
		g.fillRect( 0, 0, Assets.screenWidth(), Assets.screenHeight() );
		int y = yOffset;
		int skyHeight = Assets.screenHeight();
		int bandHeight = Assets.screenHeight() / 3;
		BattleView.drawGradient( g, 0, y, Assets.screenWidth(), skyHeight, 0, 0x013b75, 4 );
		int skyBottom = y + skyHeight;
		BattleView.drawGradient( g, 0, skyBottom, Assets.screenWidth(), bandHeight, 0x013b75, 0x6fcde0, 4 );
		int secondBand = skyBottom + bandHeight;
		BattleView.drawGradient( g, 0, secondBand, Assets.screenWidth(), bandHeight, 0x6fcde0, 0xdf9fdc, 4 );
		int groundY = secondBand + bandHeight;
		// Stars.
		g.setColor( 0xfefefe );
		for( int i = 0; i < starX.length; i++ )
		{
			// Odd-indexed stars are 2 x 2 px and even ones 1 px. All are shifted with the sky by
			// yOffset.
			g.fillRect( starX[ i ], starY[ i ] + yOffset + skyHeight / 2, 1 + ( i & 1 ), 1 + ( i & 1 ) );
		}
		BattleView.drawGradient( g, 0, groundY, Assets.screenWidth(), Assets.screenHeight() - groundY, 0xb0d4d9, 0xffffff, 4 );
		horizon.draw( g, Assets.screenWidth() / 2, groundY );
		if( introStep == 0 )
		{
			openingFigure.draw( g, Assets.screenWidth() / 2, skyBottom + Assets.screenHeight() * 4 / 5 );
		}
		else
		{
			closingFigure.draw( g, Assets.screenWidth() / 2, Assets.screenHeight() * 7 / 10 );
		}
		String[] lines = openingLines;
		// introStep 5 shows the closing lines.
		if( introStep == 5 )
		{
			lines = closingLines;
		}
		textClock = paintScroll( g, lines, textClock );
	}

	/**
	 * Reveals the text lines one by one from left to right, 2.5 seconds per line,
	 * keeping at most four lines on screen. Returns the updated clock, which jumps
	 * to the next line once the current one is fully shown.
	 */
	private static int paintScroll( Graphics g, String[] lines, int time )
	{
		try
		{
			int lineHeight = DCWind3D.normalStyle.getHeight() + 1;
			textFinished = false;
			int clock = time;
			// The clock is capped at the end of the last line, and textFinished follows 2.5 s
			// later. Three lines finish once the clock passes 10000 ms.
			if( time > lines.length * 2500 )
			{
				clock = lines.length * 2500;
				if( time > lines.length * 2500 + 2500 )
				{
					textFinished = true;
				}
			}
			int y = 24;
			int currentLine = clock / 2500;
			int firstLine = 0;
			if( currentLine > 3 )
			{
				firstLine = currentLine - 3;
			}
			for( int line = firstLine; line < lines.length; line++ )
			{
				if( clock > line * 2500 )
				{
					// The revealed width grows from 0 to the screen width over 2.5 s per line.
					int revealed = Assets.screenWidth() * ( clock - line * 2500 ) / 2500;
					g.setClip( 0, y, revealed, lineHeight );
					DCWind3D.normalStyle.drawString( g, lines[ line ], 6, y, Graphics.LEFT | Graphics.TOP );
					// Once a short line is fully visible, the clock jumps to the start of the next
					// line, so short lines do not wait out their 2.5 s.
					if( clock < ( line + 1 ) * 2500 && revealed >= DCWind3D.normalStyle.stringWidth( lines[ line ] ) )
					{
						time = ( line + 1 ) * 2500;
						return time;
					}
				}
				y += lineHeight;
			}
		}
		catch( Exception ex )
		{
		}
		return time;
	}

	/** Resets the intro story state. */
	private static final void startStory()
	{
		justStarted = true;
		pathSegment = 0;
		segmentTime = 0;
		storyImage.setFrame( 0 );
		textClock = 0;
		openingTime = 0;
		textFinished = false;
		introStep = 0;
	}

	/** Starts the ending with the rank ticker. */
	private static void startEnding()
	{
		phase = 6;
		introStep = 2;
		justStarted = true;
		textClock = 0;
		openingTime = 0;
		textFinished = false;
		rankScrollStarted = false;
		rankScrollTime = 0;
		rankAnimTime = 0;
		CityGame.updateRank();
	}

	/** Advances the skyline animations. */
	private static void advanceSkyline( int delta )
	{
		rankAnimTime += delta;
		higherRankFigure.update( delta );
		lowerRankFigure.update( delta );
		sameRankFigure.update( delta );
		companionFigure.update( delta );
		skylineLeft.update( delta );
		skylineRight.update( delta );
	}

	/** Advances the ticker; in the ending it also shows a message chosen by the turn count. */
	private static void advanceTicker( int delta )
	{
		tickerClock += delta;
		// Scrolls a third of the screen width per second, 80 px/s on a 240 px screen. A
		// tickerClock of -500 keeps the text beyond the right edge for half a second.
		tickerOffset = tickerClock * Assets.screenWidth() / 3 / 1000;
		tickerTime += delta;
		presenter.update( delta );
		tickerStrip.update( delta );
		// In the ending a tip is requested on every advance once 10 ms have passed. Which tip
		// depends on turn / 4 reaching 20 or 3.
		if( phase == 6 && tickerTime > 10 )
		{
			if( CityGame.turn / 4 >= 20 )
			{
				CityGame.showTip( 18 );
				return;
			}
			if( CityGame.turn / 4 >= 3 )
			{
				CityGame.showTip( 17 );
				return;
			}
			CityGame.showTip( 16 );
		}
	}

	/** Updates the intro story and the ending screens. */
	private static final void updateStory( int delta )
	{
		textClock += delta;
		if( justStarted )
		{
			justStarted = false;
			if( DCWind3D.justResumed )
			{
				DCWind3D.justResumed = false;
			}
			else
			{
				DCWind3D.playSound( 65537, -1, false );
			}
		}
		if( phase == 5 )
		{
			if( mode == 0 )
			{
				switch( introStep )
				{
					case 0:
						openingTime += delta;
						openingFigure.update( delta );
						// The opening needs the text finished and at least 6 s elapsed.
						if( textFinished && openingTime >= 6000 )
						{
							introStep = 1;
							textClock = 0;
						}
						break;
					case 1:
						advanceSkyline( delta );
						if( textFinished )
						{
							introStep = 2;
							tickerClock = -500;
							textClock = 0;
						}
						break;
					case 2:
						advanceTicker( delta );
						if( tickerDone )
						{
							introStep = 3;
							textClock = 0;
						}
						break;
					case 3:
						advanceSkyline( delta );
						if( textFinished )
						{
							introStep = 4;
							textClock = 0;
						}
						break;
					case 4:
						storyImage.update( delta );
						// Move along the story path.
						segmentTime += delta;
						// After the last segment the image holds the final point until both the
						// text and the sprite animation are done.
						if( segmentTime > SEGMENT_DURATIONS[ pathSegment ] )
						{
							segmentTime = 0;
							pathSegment++;
							if( pathSegment >= SEGMENT_DURATIONS.length )
							{
								// Continue once both the text and the animation are done.
								if( textFinished && storyImage.isFinished() )
								{
									introStep = 5;
									textClock = 0;
									break;
								}
								pathSegment = SEGMENT_DURATIONS.length - 1;
								segmentTime = SEGMENT_DURATIONS[ pathSegment ];
							}
						}
						break;
					case 5:
						closingFigure.update( delta );
						if( textFinished )
						{
							setLevel( 26 );
						}
						break;
					default:
						break;
				}
				return;
			}
			if( mode == 1 )
			{
				advanceSkyline( delta );
				if( textFinished )
				{
					setLevel( GameTables.firstWaveLevels[ 0 ] );
					return;
				}
			}
		}
		else if( phase == 6 )
		{
			if( introStep == 1 )
			{
				rankScrollTime += delta;
				advanceSkyline( delta );
				return;
			}
			advanceTicker( delta );
		}
	}

	/** Draws the current intro story or ending screen. */
	private static final void paintStory( Graphics g )
	{
		if( phase == 5 )
		{
			if( mode == 0 )
			{
				switch( introStep )
				{
					case 0:
						// The backdrop scrolls up one screen height between 1 s and 5 s. At 3 s on
						// a 320 px screen yOffset is -160.
						paintBackdrop( g, -Math.max( 0, Math.min( Assets.screenHeight(), ( openingTime - 1000 ) * Assets
								.screenHeight() / 4000 ) ) );
						break;
					case 1:
						paintSkyline( g, 2 );
						textClock = paintScroll( g, cityIntroLines, textClock );
						break;
					case 2:
						paintTicker( g, tickerText, true );
						break;
					case 3:
						paintSkyline( g, 1 );
						textClock = paintScroll( g, cityOutroLines, textClock );
						break;
					case 4:
						paintAnimation( g );
						break;
					case 5:
						paintBackdrop( g, -Assets.screenHeight() );
						break;
					default:
						break;
				}
				return;
			}
			if( mode == 1 )
			{
				paintSkyline( g, 1 );
				textClock = paintScroll( g, arcadeIntroLines, textClock );
				return;
			}
		}
		else if( phase == 6 )
		{
			if( introStep == 1 )
			{
				// The center figure shows whether the rank went down, up or stayed.
				int rank = CityGame.rank;
				int previousRank = CityGame.previousRank;
				int figure = 2;
				// A lower rank number picks figure 0, a higher one figure 1, and an equal rank
				// figure 2.
				if( rank < previousRank )
				{
					figure = 0;
				}
				else if( rank > previousRank )
				{
					figure = 1;
				}
				paintSkyline( g, figure );
				int fontHeight = DCWind3D.normalStyle.getHeight();
				int rowHeight = fontHeight;
				int captionY = fontHeight;
				paintRanking( fontHeight, rowHeight, g, previousRank, rank );
				g.setClip( 0, 0, width, height );
				DCWind3D.normalStyle.drawString( g, rankCaption + " " + ( CityGame.turn / 4 ) + "/20", width >> 1,
						captionY, Graphics.BOTTOM | Graphics.HCENTER );
				return;
			}
			paintTicker( g, rankNews[ CityGame.rank ], false );
		}
	}

	/**
	 * Draws the ranking list, scrolling from the previous rank to the new one
	 * and highlighting the rank row.
	 */
	private static void paintRanking( int top, int rowHeight, Graphics g, int previousRank, int rank )
	{
		int panelY = 5 + top;
		BattleView.drawPanel( g, 10, panelY, width - 20, rowHeight * 3 + 20 );
		int textWidth = width - 36;
		g.setClip( 0, panelY + 10, width, rowHeight * 3 );
		int startScroll = ( previousRank - 1 ) * rowHeight;
		int animTime = 0;
		int fromRow = previousRank - 1;
		int scroll = fromRow * rowHeight + 1;
		if( scroll > fromRow * rowHeight )
		{
			animTime = rankAnimTime;
			scroll = startScroll;
			// After one second the list scrolls one row per second towards the new rank.
			if( animTime > 1000 )
			{
				if( rank < previousRank )
				{
					// animTime is held just below the end. A previous rank of 10 and a new rank of
					// 7 stop at 3999 ms, with row 7 highlighted.
					if( animTime >= ( 1 + previousRank - rank ) * 1000 )
					{
						animTime = ( 1 + previousRank - rank ) * 1000 - 1;
					}
					scroll -= ( animTime - 1000 ) * rowHeight / 1000;
				}
				else if( rank > previousRank )
				{
					if( animTime >= ( 1 + rank - previousRank ) * 1000 )
					{
						animTime = ( 1 + rank - previousRank ) * 1000 - 1;
					}
					scroll += ( animTime - 1000 ) * rowHeight / 1000;
				}
				else if( animTime >= 2000 )
				{
					animTime = 1999;
				}
			}
		}
		for( int row = scroll / rowHeight - 1; row < scroll / rowHeight + 4; row++ )
		{
			if( row >= 0 && row < rankNames.length )
			{
				int highlighted = previousRank;
				if( rank < previousRank )
				{
					highlighted = previousRank - animTime / 1000;
				}
				else if( rank > previousRank )
				{
					highlighted = previousRank + animTime / 1000;
				}
				int rowY = panelY + 10 + row * rowHeight - scroll + 2;
				int nameWidth = DCWind3D.highlightStyle.stringWidth( rankNames[ row ] );
				int offset = 0;
				// Names wider than the panel scroll back and forth once the new rank is reached.
				if( nameWidth > textWidth && ( highlighted == rank && row == rank && animTime - ( previousRank - rank ) * 1000 > 900 ) )
				{
					if( !rankScrollStarted )
					{
						rankScrollStarted = true;
						rankScrollTime = 0;
					}
					int range = nameWidth - textWidth;
					range += 15;
					// The name moves one pixel per 64 ms, back and forth over its overflow plus 15
					// px.
					offset = ( rankScrollTime >> 6 ) % ( range * 2 );
					if( offset >= range )
					{
						offset = range * 2 - offset;
					}
				}
				if( animTime > 1000 )
				{
					if( highlighted < rank && rank < previousRank )
					{
						highlighted = rank;
					}
					else if( highlighted > rank && rank > previousRank )
					{
						highlighted = rank;
					}
					if( row == highlighted )
					{
						int fade = animTime % 1000;
						// Each second the highlight fades from white to 0xe8dc28: 255-23, 255-35
						// and 255-215 give 232, 220 and 40.
						g.setColor( 255 - 23 * fade / 1000, 255 - 35 * fade / 1000, 255 - 215 * fade / 1000 );
						g.fillRect( 16, rowY, width - 20 - 13, rowHeight );
					}
				}
				else if( row == previousRank )
				{
					// Before the first second the previous rank's row already shows the final
					// highlight colour.
					g.setColor( 0xe8dc28 );
					g.fillRect( 13 + offset, rowY, width - 20 - 6, rowHeight );
				}
				g.setClip( 18, panelY + 10, textWidth, rowHeight * 3 );
				DCWind3D.highlightStyle.drawString( g, rankNames[ row ], 18 - offset, rowY, Graphics.LEFT | Graphics.TOP );
				g.setClip( 0, 0, width, height );
			}
		}
	}
}
