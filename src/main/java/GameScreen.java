/*
 * Runs the game as a top-level state machine: each onUpdate calls updateStateMachine, which sends
 * numbered messages (0 enter, 1 update, 2 paint, 3 exit, 4 shown, 5 hidden) to the handler of the
 * current gameState. State changes are deferred: setGameState records a target, and the next
 * update first gives the old state message 3, then enters the new one. Loading is a list of step
 * codes that stateLoading runs one per update; the steps open packs, scan and build the level, and
 * execute the queued sprite and sound requests. Gameplay (state 15) nests its own phase machine
 * and a small camera state machine, which share the aim, queue and flight fields. Progress lives
 * in levelGrid ints, with the best score in the low 24 bits and lock and medal flags in the high
 * byte, and is saved as a fixed-layout record.
 */
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameView implements GameListener {
   /**
    * Distance the camera target moves per update while camera state 1 or 2 scrolls. scrollCameraTo
    * still eases rightward moves, so a state 2 step of 196608 has an excess of 114688 over its
    * 81920 threshold.
    */
   private static final int CAMERA_STEP = 192 << 10;
   /**
    * Camera sub-state used by updateCamera. 0 holds still, 1 scrolls toward cameraMinX, 2 scrolls
    * toward cameraMaxX, and 3 follows flyingActor while its motionState is 9. It changes only
    * through requestState, so a change lands on the next updateCamera call.
    */
   public static int state;
   public static int nextState;
   /**
    * Set by requestState and consumed at the top of updateCamera, which copies nextState into
    * state and resets nextState to -1.
    */
   public static boolean stateChanged;
   public static boolean stateJustEntered;
   /**
    * Passed to Actor.setCamera after each camera update. scrollCameraTo keeps cameraX within
    * cameraMinX..cameraMaxX, while enterPhase writes it directly at the start of phases 0 and 1.
    */
   public static int cameraX;
   public static int cameraY;
   /**
    * Read per level in loadLevel as the negated (header value + 35) shifted left 14 bits. Phases 0
    * and 1 copy it into cameraY.
    */
   public static int cameraStartY;
   public static int cameraMinX;
   /**
    * Right scroll bound, read per level in loadLevel as (header short - 128) << 14. Phases 0 and 1
    * start the camera here, at this bound.
    */
   public static int cameraMaxX;
   /**
    * Actors of the level being built. loadLevel replaces this array with one sized from the count
    * scanLevel produced, then fills it in file order.
    */
   static Actor[] levelActors = null;
   /**
    * scanLevel only widens these, over the level headers it reads before it stops.
    */
   static int minLevelId = Integer.MAX_VALUE;
   static int maxLevelId = Integer.MIN_VALUE;
   /**
    * Number of actor records for the wanted level. scanLevel counts them, then loadLevel uses that
    * count to size its arrays and recounts while creating the actors, so both passes must accept
    * the same record types.
    */
   static int actorCount;
   static int extraCount;
   /**
    * Medal thresholds read from the level header by loadLevel. enterPhase compares the best score
    * against them in phase 5, and the result screens print both values.
    */
   static int silverScore;
   static int goldScore;
   /**
    * Number of type 3 records created by loadLevel; it is reset to 0 at the start of each load.
    */
   static int targetCount;
   /**
    * Indexed by world 0..5. Load step 2 opens the level data pack, step 50 requests the tileset
    * sprite slot and step 52 draws with it, and step 8 opens the map pack.
    */
   public static final String[] levelPackPaths = new String[]{"/10", "/12", "/14", "/16", "/18", "/20"};
   public static final int[] tilesetSpriteIds = new int[]{68, 69, 70, 71, 72, 73};
   public static final String[] mapPackPaths = new String[]{"/9", "/11", "/13", "/15", "/17", "/19"};
   /**
    * Set true whenever a shot is fired in updatePhase; nothing in this class resets it.
    */
   static boolean hasLaunched = false;
   /**
    * Gameplay phases follow the same deferred pattern as game states: setPhase fills pendingPhase
    * and phaseChangePending, and stateGameplay applies the change at the start of its next update,
    * with exitPhase for the old phase and enterPhase for the new one. Phases used: 0 opening view,
    * 1 camera pan and tutorial, 2 and 3 aiming and flight, 4 tally of unused actors, 5
    * cleared-level result, 6 queue exhausted, 7 uncleared result, 9 bonus message.
    */
   public static int previousPhase;
   public static int phase;
   public static int pendingPhase;
   public static boolean phaseChangePending;
   public static boolean phaseJustEntered;
   static boolean showFps;
   /**
    * Updates spent in the current phase, reset to 0 on entry. Phases 5 and 7 redraw only while it
    * is at most 1, because their screens do not change.
    */
   public static int phaseFrames;
   /**
    * The type 8 actor created by loadLevel. Its record lists the queued actor ids, and queue[0] is
    * placed at a fixed offset from it.
    */
   public static Actor launcherActor;
   /**
    * Toggled by key 6 in aim mode. While true, left and right scroll the camera instead of
    * changing the aim, and the power bar is not drawn.
    */
   static boolean freeLook;
   /**
    * Colors of the scroll arrows drawn in phase 2. They are reset to 0 on each update the look
    * controls run, and set to 0xFFFF00 only on an update that scrolls that way without hitting the
    * bound.
    */
   static int leftArrowColor;
   static int rightArrowColor;
   /**
    * Launch queue. queue holds up to 8 actors resolved by loadLevel; queueLength is how many,
    * queueIndex is the next one to fire, and scoringIndex is the next unused one that phase 4
    * moves to the score display.
    */
   static int queueLength;
   static int queueIndex;
   static int scoringIndex;
   static Actor[] queue;
   /**
    * The actor in flight, or null. It is set on firing, and cleared by updateCamera once its
    * motionState leaves 9 while the camera follows it; a new shot can only start while it is null.
    */
   static Actor flyingActor;
   /**
    * Launcher built for the current shot. It is attached to flyingActor and registered with
    * Launcher.add before Launcher.reset.
    */
   static Launcher launcher;
   /**
    * Set whenever the aim changes and by resetPhases, and cleared when a shot fires.
    */
   static boolean aimChanged;
   /**
    * level, stage and world address the level to load and its levelGrid slot; advanceLevel wraps
    * stage back to 0, so only stage 0 occurs. lastLevel, lastStage and lastWorld keep the level
    * just finished after advanceLevel has moved ahead.
    */
   public static int level;
   public static int stage;
   public static int world;
   public static int lastLevel;
   public static int lastStage;
   public static int lastWorld;
   /**
    * Progress per level: 108 ints addressed by gridIndex. The low 24 bits hold the best score. The
    * high byte holds 0x10000000 for locked, plus 0x80000000, 0x40000000 or 0x20000000 for the
    * medal reached against goldScore, silverScore or neither.
    */
   static int[] levelGrid;
   /**
    * Title shown on the HUD, loading and result screens: the world name text (105 + world)
    * followed by the 1-based level number.
    */
   public static String levelTitle;
   /**
    * While true, updatePhase skips the Launcher physics and the settle handling that ends a turn;
    * load step 53 clears it.
    */
   public static boolean simulationHalted;
   public static boolean stepOnce;
   public static boolean debugDraw;
   /**
    * True once Launcher.isSettled reports the physics at rest. Aiming, firing and the turn-ending
    * checks wait for it, and load step 54 sets it so the first shot can be aimed.
    */
   public static boolean worldSettled;
   public static boolean launcherBusy;
   /**
    * When the world settles with this false, updatePhase ends the level through phase 4. While it
    * stays true, play continues until the queue is used up.
    */
   public static boolean keepPlaying;
   /**
    * Set on firing so that, once the world settles, the camera scrolls back toward cameraMinX
    * (state 1). It is cleared when that scroll is requested.
    */
   public static boolean cameraReturnPending;
   public static boolean shotFired;
   public static boolean chargeArmed;
   public static boolean trailActive;
   /**
    * World position of the actor at the moment it was fired.
    */
   public static int shotStartX;
   public static int shotStartY;
   /**
    * Actor whose unlock message phase 9 shows. updatePhase counts down its messageTime, and
    * exitPhase clears this field.
    */
   public static Actor bonusActor;
   /**
    * Step list run by stateLoading. Several places compare it by identity (loadSprite,
    * stateLoading painting), so it must point to one of the arrays below. stateLoading sets it to
    * noLoadSteps (null) on exit, and stateGameplay does the same on entry.
    */
   public static int[] loadSteps;
   /**
    * State that loading switches to once every step has run. It is also the target of
    * pendingAction 4 in updateSlideAnim.
    */
   public static int nextGameState;
   /**
    * Loading progress: stepIndex is the next entry of loadSteps and stepCount its length. subStep
    * counts the repeats of a step that reports more work through subStepActive. Credits and help
    * reuse stepIndex as their page index.
    */
   public static int stepIndex;
   public static int stepCount;
   public static boolean loadingActive;
   public static boolean loadingDone;
   public static boolean subStepActive;
   public static int subStep;
   public static int subStepCount;
   public static String stepPrefix = "";
   public static long loadStartTime;
   public static String loadingTitle;
   public static final int[] noLoadSteps = null;
   /**
    * Boot list. Step 38 reads the save; steps 30 to 32 load text, fonts and the character map; 41
    * and 42 allocate the menu and UI arrays before step 43 fills uiSprites; 36 picks the next
    * state; 48 loads the HUD sheet; and 34 initialises the IGP from its own pack last.
    */
   public static final int[] bootSteps = new int[]{35, 38, 37, 30, 1, 31, 32, 41, 0, 33, 36, 42, 10, 43, 0, 7, 48, 0, 34};
   /**
    * Run after the sound prompt. It queues every sound (39), executes the batch (141, repeated
    * until done), picks the title state (36) and loads UI sprites 4..7 from the GUI pack.
    */
   public static final int[] menuSteps = new int[]{39, 141, 36, 10, 55, 0};
   /**
    * levelSteps first releases the previous level's actors (24) and tile sprites 7..40 (143). In
    * both lists 46 must precede 50, because scanLevel marks tileVariants and the sprite loads of
    * step 140 read them. 53 must precede 51: it allocates queue and zeroes queueLength, which
    * loadLevel then fills.
    */
   public static final int[] firstLevelSteps = new int[]{44, 45, 46, 2, 50, 0, 7, 140, 0, 40, 53, 2, 51, 0, 8, 52, 0, 54};
   public static final int[] levelSteps = new int[]{24, 143, 45, 46, 2, 50, 0, 7, 140, 0, 40, 53, 2, 51, 0, 8, 52, 0, 54};
   /**
    * Leaving gameplay. It releases actors and the tile layer, queues release of every non-system
    * sprite (20) and drops tileVariants (47). It then reloads UI sprites 0..7 and sprite 75, which
    * level loading or the release freed.
    */
   public static final int[] menuReturnSteps = new int[]{22, 23, 24, 21, 20, 47, 10, 43, 55, 0, 7, 48, 0};
   /**
    * Return from the IGP screen: reopens the GUI pack and reloads the UI sprites that stateIgp set
    * to null.
    */
   public static final int[] igpReturnSteps = new int[]{10, 43, 55, 0};
   /**
    * One saved cursor per menu: 0 main menu, 1 world map, 2 level select, 3 options, 4 pause. Each
    * is written when its state exits or is preset by the caller.
    */
   public static int[] savedCursors;
   public static int[] menuSource;
   /**
    * Current list entries as text ids. 0x80000000 marks an entry disabled and skipped by the
    * cursor, 0x40000000 marks the highlighted IGP item, and handlers compare only the low 28 bits.
    */
   public static int[] menuItems;
   public static int listTextId;
   /**
    * Cursor and window of the current list: listTop is the first visible row, listVisible how many
    * rows fit, and listLength how many entries of menuItems are valid.
    */
   public static int listCursor;
   public static int listTop;
   public static int listLength;
   public static int listVisible;
   /**
    * Action run when updateSlideAnim finishes a closing slide: 4 goes to nextGameState, 1 to the
    * loading state, 2 opens the dialog prepared by showMessage or showQuestion, and 3 closes it. 0
    * means none.
    */
   public static int pendingAction;
   /**
    * Row y of the IGP menu item at the last full paint, reused by the per-frame ticker repaint in
    * stateMainMenu.
    */
   public static int igpItemY = 0;
   /**
    * Main menu text ids. progressFlag picks which list is used, so 117 or 89 heads it.
    * stateMainMenu acts on the low 28 bits of the selected id.
    */
   public static final int[] newGameMenu = new int[]{117, 104, 72, 66, 74, 73, 76, 78};
   public static final int[] continueMenu = new int[]{89, 104, 72, 66, 74, 73, 76, 78};
   /**
    * Pause menu text ids, handled in statePauseMenu.
    */
   public static final int[] pauseMenu = new int[]{90, 91, 72, 74, 63, 78};
   /**
    * Options text ids: 30 sound, 118 control mode, 80 reset progress. stateOptions removes 80
    * unless it was entered from the main menu with a game already started.
    */
   public static final int[] optionsMenu = new int[]{30, 118, 80};
   /**
    * World name text ids in world order. levelTitle uses the same ids through 105 + world.
    */
   public static final int[] worldNames = new int[]{105, 106, 107, 108, 109, 110};
   /**
    * dialogType 0 is a message box and 1 a two-choice question. dialogChoice 1 is the answer the
    * handlers act on, and 2 means cancelled with key 19. dialogConfirmed is raised when the dialog
    * closes and read by the owning state on its next update.
    */
   public static boolean dialogActive;
   public static boolean dialogConfirmed;
   public static int dialogType;
   public static int dialogTextId;
   public static String dialogText;
   public static int dialogChoice;
   public static boolean dialogCancellable;
   /**
    * Score of the current attempt. Load step 53 and entry to phase 1 reset it, and addScoreValue
    * raises it.
    */
   public static int score;
   /**
    * Softkey labels as text ids: -1 draws nothing, and -2 draws frame 7 of uiSprites[1] instead of
    * text.
    */
   public static int leftSoftkey = -1;
   public static int rightSoftkey = -1;
   public static boolean softkeyFlag = false;
   /**
    * Saved setting. While false, playSoundCore and stopMusic do nothing.
    */
   public static boolean soundEnabled;
   /**
    * Saved control mode. True means holding the fire key builds power; false means left and right
    * set the power directly. resetProgress turns it on.
    */
   public static boolean chargeControl;
   /**
    * Set to 3 by playing sound 14; while above 0, updateStateMachine counts it down instead of
    * calling Scene.updateSound.
    */
   public static int soundCooldown;
   /**
    * One request byte per sound slot (19). setSoundRequest stores 1 << request, so a load is 1 and
    * unloads are 2 or 8. processSoundRequest treats bits 1|4 as load and 2|8 as unload.
    */
   static byte[] soundRequests;
   static byte[] spriteFlags;
   static short[] spritePalettes;
   static short[] mmapRequests;
   static int[][][][] mmapCache;
   public static int[][] tileVariants;
   /**
    * Top-level state, changed only through setGameState and applied at the start of
    * updateStateMachine. dispatch handles ids 1 init, 2 splash, 3 sound prompt, 4 loading, 5
    * title, 6 main menu, 7 world map, 8 level select, 9 options, 12 pause, 15 gameplay, 16
    * credits, 20 help, 21 achievements and 22 IGP.
    */
   public static int previousGameState;
   public static int gameState;
   public static int pendingGameState;
   public static boolean gameStateChanging;
   public static boolean gameStateEntered;
   /**
    * Updates and milliseconds spent in the current state, both reset when it is entered; the
    * splash uses stateTime to time its 3000 ms.
    */
   public static int stateFrames;
   public static int stateTime;
   /**
    * Set on entering the main menu and cleared by item 117. When false, phase 1 skips the tutorial
    * panels.
    */
   public static boolean tutorialEnabled = false;
   /**
    * One pair per tutorial topic: a title text id and a body text id. queueTutorial queues the
    * topic index, and tutorialSeen records it.
    */
   public static int[][] tutorialTexts = new int[][]{{122, 123}, {124, 125}, {130, 131}, {132, 133}, {134, 135}, {136, 137}, {138, 139}, {140, 141}};
   /**
    * Topics queued for this level, in order, with -1 marking free slots. tutorialIndex points at
    * the topic shown, tutorialCount is how many are queued, and tutorialDone says whether the
    * shown topic was dismissed.
    */
   public static int[] tutorialQueue = new int[tutorialTexts.length];
   /**
    * One flag per topic, saved with progress. loadProgress or resetProgress allocates it, and
    * queueTutorial needs it.
    */
   public static int[] tutorialSeen = null;
   public static int tutorialIndex = 0;
   public static int tutorialCount = 0;
   public static boolean tutorialDone = false;
   /**
    * Auto-scroll state for tutorial topics 0 and 1, set by openTutorialTopic.
    */
   public static int scrollDelay;
   public static int scrollY;
   /**
    * Key sequences matched one press at a time against getKeyPressed codes. Each progress field
    * counts the keys matched so far and drops to 0 on any other key, with -1 (no key) ignored.
    */
   public static int[] cheatCode = new int[]{8, 14, 13, 14, 7, 7};
   public static int cheatProgress = 0;
   public static int[] unlockCode = new int[]{8, 14, 13, 14, 9, 9};
   public static int unlockProgress = 0;
   public static int[] skipCode = new int[]{7, 9, 13, 15};
   public static int skipProgress = 0;
   /**
    * Set by completing cheatCode; it enables the unlock, music and skip sequences.
    */
   public static boolean cheatsEnabled = false;
   public static int[] musicCode = new int[]{7, 9, 13, 15, 7};
   public static int musicProgress = 0;
   /**
    * When true, phase 1 plays the music of the current world instead of a random track; the music
    * cheat toggles it.
    */
   public static boolean fixedMusic = false;
   /**
    * Backdrop band color per world, used by paintBackdrop.
    */
   public static final int[] worldColors = new int[]{0xADF1F9, 0xE4B188, 0x44425A, 0x5F5381, 0xDCA166, 0xF29A4E};
   /**
    * World highlighted on the map and used by level select. It is copied into world when a level
    * is chosen.
    */
   public static int selectedWorld = 0;
   /**
    * Map path animation: mapAnimPos is the world the marker is at, mapAnimTarget where it is
    * heading, and mapAnimStep is +1, -1 or 0 when still. unlockedWorlds is the saved index of the
    * furthest world whose path has already been animated.
    */
   static Scene mapAnimation;
   static int mapAnimStep;
   static int mapAnimPos;
   static int mapAnimTarget;
   static int unlockedWorlds;
   /**
    * Set once more than one world is open; the world map then scrolls hint text 152 along the
    * bottom.
    */
   public static boolean showMapHint = false;
   /**
    * Scrolling text line: tickerOffset grows by tickerSpeed each paint until it reaches
    * tickerLength (text width plus visible width), then restarts at 0.
    */
   public static int tickerOffset = 0;
   public static int tickerLength = 0;
   public static String tickerText = null;
   public static int tickerSpeed = 0;
   public static boolean tickerActive = false;
   public static int tickerWidth = 0;
   /**
    * Level select: nextLevelSlot is the cell that blinks, and slotFrame alternates between frames
    * 7 and 2 while the 512 ms clock bit is set.
    */
   public static int nextLevelSlot;
   public static int slotFrame;
   /**
    * Page counters. pageCount is for credits, topicPageCount for the current help topic,
    * totalPages is summed once over all help topics, and globalPage is the 1-based page across all
    * topics.
    */
   public static int pageCount = 0;
   public static int topicPageCount;
   public static int totalPages = 0;
   /**
    * In help, the text id of the current topic title (even, 122..140). In achievements, the index
    * 0..17 of the entry shown.
    */
   public static int topicIndex;
   public static int globalPage = 1;
   /**
    * 18 saved achievement flags. Index w is earned by finishing level 15 of world w, w + 6 by
    * holding gold flags on all 16 levels of world w, and 12 + i by reaching score threshold i. The
    * last entry is earned by the check over entries 0..15.
    */
   public static int[] achievements = new int[18];
   /**
    * Saved running total compared against Achievements.scoreThresholds in the result phases.
    */
   public static int totalScore = 0;
   /**
    * Set when a result phase earns an achievement, so the screen shows text 95; resetPhases clears
    * it.
    */
   public static boolean achievementUnlocked = false;
   public static int saveFlags;
   /**
    * Saved. Phase 0 sets it to 1, which switches the main menu to continueMenu and keeps the reset
    * item in options.
    */
   public static int progressFlag;
   /**
    * True between hide (message 5) and show (message 4). While set, an interruption does not pause
    * gameplay.
    */
   public static boolean hidden;
   /**
    * sprites has 79 slots: 77 and 78 hold the fonts, 76 the splash, 75 the HUD and medal sheet,
    * and 7..20 the tile sprites tracked by tileVariants and mmapCache. Most other slots go through
    * the request tables.
    */
   public static Image[] images;
   public static SpriteSet[] sprites;
   public static String text;
   /**
    * Slide state for updateSlideAnim: +1 opening, with transitionTime counting up to 300; -1
    * closing; 0 idle.
    */
   public static int transitionDir;
   public static int transitionTime;
   /**
    * Millisecond countdown for phases 0/1 and 6. It is reused as an update counter while a shot is
    * being charged.
    */
   public static int phaseTimer;
   /**
    * Line breaks of text from splitLines. text and textLines are shared by dialogs, loading tips,
    * tutorial, credits, help and achievements, so each screen rebuilds them when it opens.
    */
   public static short[] textLines;
   /**
    * Requests a full repaint; painting code clears it once drawn. igpRedraw comes from
    * Ui.paintIcon, and the main menu turns it into redraw.
    */
   public static boolean redraw;
   public static boolean igpRedraw;
   /**
    * advanceLevel sets gameCompleted after the last level. Phase 5 turns it into showEnding and
    * opens credits, which then advance a page every 11 updates using endingTimer.
    */
   public static boolean gameCompleted;
   public static boolean showEnding;
   public static int endingTimer;
   /**
    * Frame counter behind the FPS readout in onPaint; fps is recomputed about once a second from
    * fpsTime.
    */
   public static int frameCount;
   public static int fps;
   public static long fpsTime;
   /**
    * Eight menu and map sprites from the GUI pack. Step 43 loads slots 0..3 and step 55 slots
    * 4..7; step 44 and stateIgp set several of them to null.
    */
   static SpriteSet[] uiSprites = null;
   /**
    * Scratch vertical speed used by updateTrackPoints so that aimVelY stays untouched.
    */
   public static int trajectoryVelY = 0;
   /**
    * Launch velocity chosen while aiming, which updateActorMotion then reuses as the live velocity
    * of the flying actor. While aiming, aimVelX is clamped to 196608..393216 and aimVelY to
    * -98304..294912.
    */
   public static int aimVelY = 0;
   public static int aimVelX = 0;
   /**
    * Added to the flying actor's velocity on each motion step; resetPhases zeroes both.
    */
   public static int windY = 0;
   public static int windX = 0;
   public static int extraCounter = 0;
   public static int extraTimer = 0;
   /**
    * True while the fire key is held in charge mode. It is cleared on firing and when the display
    * is interrupted.
    */
   public static boolean charging;
   /**
    * Choice to apply at the next dialog paint, set by onRefresh; -1 means none.
    */
   public static int pendingDialogChoice = -1;

   /**
    * Queues a camera state for updateCamera. Asking for the current state does nothing, even when
    * a different change is already queued.
    */
   private static void requestState(int newState) {
      if(state == newState) {
         return;
      }
      nextState = newState;
      stateChanged = true;
   }

   /**
    * Applies any queued camera state, then advances the current one. A state requested during this
    * call only takes effect on the next call, so one update never runs two camera states.
    */
   private static void updateCamera() {
      if(stateChanged) {
         stateChanged = false;
         stateJustEntered = true;
         state = nextState;
         nextState = -1;
      }

      if(stateJustEntered) {
         stateJustEntered = false;
      }

      switch(state) {
      case 1: {
         int target;
         // Leftward scroll: once the next step would pass cameraMinX, idle is queued, but this
         // step still runs, clamped by scrollCameraTo. If the scroll ends during the tally phase
         // 4, the music stops and sound 18 plays.
         if((target = cameraX - CAMERA_STEP) < cameraMinX) {
            requestState(0);
            if(phase == 4) {
               stopMusic();
               playSound(18, 2);
            }
         }

         scrollCameraTo(target);
         return;
      }
      case 2: {
         int target;
         // Rightward scroll ends the same way at cameraMaxX.
         if((target = cameraX + CAMERA_STEP) > cameraMaxX) {
            requestState(0);
         }

         scrollCameraTo(target);
         break;
      }
      case 3:
         // The camera follows only while motionState is 9. When the actor leaves that state it is
         // dropped and the camera goes idle, which allows the next shot.
         if(flyingActor != null && flyingActor.motionState == 9) {
            followActor(flyingActor);
            return;
         }

         if(flyingActor != null && flyingActor.motionState != 9) {
            flyingActor = null;
            requestState(0);
            return;
         }

         if(flyingActor == null) {
            return;
         }
         break;
      default:
         break;
      }
   }

   private static int getCameraX() {
      return cameraX;
   }

   private static int getCameraY() {
      return cameraY;
   }

   /**
    * Targets a camera x 2293760 units (140 << 14) left of the actor, with the same clamping and
    * easing as any other scroll.
    */
   private static void followActor(Actor actor) {
      scrollCameraTo(actor.x - 2293760);
   }

   /**
    * Moves cameraX toward target clamped to cameraMinX..cameraMaxX. A rightward move larger than
    * 81920 takes 81920 plus fixedMul of the excess with 12288, so long moves are eased. Smaller
    * moves and every leftward move are applied at once.
    */
   private static void scrollCameraTo(int target) {
      int delta;
      if((delta = (target < cameraMinX ? cameraMinX : target > cameraMaxX ? cameraMaxX : target) - cameraX) > 81920) {
         cameraX += 81920 + GameView.fixedMul(delta - 81920, 12288);
         return;
      }

      cameraX += delta;
   }

   // First pass over the level data: counts actors and queues the sprites the level needs.
   private static boolean scanLevel(byte[] data, int levelId) {
      int pos = 0;
      Sprite.setSharedBuffer(null);
      // This is sized from the count the previous pass left behind; loadLevel reallocates
      // once this pass has counted.
      levelActors = new Actor[actorCount];
      actorCount = 0;
      extraCount = 0;
      short currentLevel = -1;
      boolean found = false;

      // Record layout: one type byte, then shorts for id, x, y and a parameter count, then that
      // many parameter shorts. Type 1 records are level headers: they carry 4 more bytes before
      // their parameters, with the level id 2 bytes after the count.
      while(pos < data.length) {
         int type = GameView.readByte(data, pos) & 255;
         // The id, x and y shorts are not needed for counting and are stepped over.
         pos++;
         pos += 2;
         pos += 2;
         pos += 2;
         int paramCount = GameView.readShort(data, pos) & 65535;
         pos += 2;
         if(type == 1) {
            // A header that follows the wanted level's records ends the scan, so a level's records
            // must come directly after its own header.
            if(found) {
               return found;
            }

            if((currentLevel = GameView.readShort(data, pos + 2)) < minLevelId) {
               minLevelId = currentLevel;
            }

            if(currentLevel > maxLevelId) {
               maxLevelId = currentLevel;
            }

            pos += 4;
         }

         // Only the wanted level's records count. Every type counted here must also create an
         // actor in loadLevel and the reverse, or the second pass and levelActors disagree
         // in size.
         if(currentLevel == levelId && type != 1) {
            found = true;
            short variant = GameView.readShort(data, pos);
            switch(type) {
            // Tile pieces: the shape and angle pick a pair of columns in the variant's row of
            // tileVariants. For sprite ids 7..11 and 15..20, shapes 0, 1 and 2 give columns 0, 2
            // and 4, and angles 90 or 270 add 6; for 12..14 the angle is ignored. Variant 3
            // (sprite 10) with shape 1 at angle 90 marks columns 8 and 9.
            case 2: {
               short shape = GameView.readShort(data, pos + 2);
               short angle = GameView.readShort(data, pos + 4);
               int spriteId = variant + 7;
               int column = 0;
               if(spriteId >= 7 && spriteId <= 11 || spriteId >= 15 && spriteId <= 19 || spriteId == 20) {
                  if(shape == 0) {
                     column = 0;
                  }

                  if(shape == 1) {
                     column = 2;
                  }

                  if(shape == 2) {
                     column = 4;
                  }

                  if(angle == 90 || angle == 270) {
                     column += 6;
                  }
               }

               if(spriteId >= 12 && spriteId <= 14) {
                  if(shape == 0) {
                     column = 0;
                  }

                  if(shape == 2) {
                     column = 4;
                  }

                  if(shape == 1) {
                     column = 2;
                  }
               }

               // Two adjacent columns are marked per piece. When loadSprite builds this tile
               // sprite during level loading, only marked columns get a frame cache.
               tileVariants[variant][column] = 1;
               tileVariants[variant][column + 1] = 1;
               // Flags 24 ask for a frame cache and a finalized cache when the request runs.
               requestSpriteLoad(variant + 7, 1, 24);
               actorCount++;
               break;
            }
            case 3:
               requestSpriteLoad(variant + 42, 1, 24);
               actorCount++;
               break;
            // Types 5 and 6 become actors but need no sprite of their own.
            case 5:
            case 6:
               actorCount++;
               break;
            case 7:
               // Variant 1 uses variant 0's sprite. loadLevel applies the same remap to
               // params[3], so the two must stay in step.
               if(variant == 1) {
                  variant = 0;
               }

               requestSpriteLoad(variant + 54, 1, 24);
               actorCount++;
               break;
            case 8:
               requestSpriteLoad(variant + 65, 1, 24);
               actorCount++;
               break;
            case 9:
               // Queues the tutorial topics this kind needs. queueTutorial skips topics already
               // seen or already queued.
               switch(variant) {
               case 0:
                  queueTutorial(0);
                  queueTutorial(1);
                  break;
               case 1:
                  queueTutorial(5);
                  break;
               case 2:
                  queueTutorial(2);
                  break;
               case 3:
                  queueTutorial(4);
                  break;
               case 4:
                  queueTutorial(3);
                  break;
               default:
                  break;
               }

               requestSpriteLoad(variant + 47, 1, 24);
               actorCount++;
               break;
            case 11:
               requestSpriteLoad(variant + 26, 1, 24);
               actorCount++;
               break;
            case 14:
               queueTutorial(7);
               requestSpriteLoad(variant + 62, 1, 24);
               actorCount++;
               break;
            case 15:
               queueTutorial(6);
               requestSpriteLoad(variant + 23, 1, 24);
               actorCount++;
               break;
            // Type 18 uses the shared sprite slot 75 whatever its variant.
            case 18:
               requestSpriteLoad(75, 1, 24);
               actorCount++;
               break;
            default:
               break;
            }

            // The wanted level's parameters are stepped over here as well; only loadLevel reads
            // them.
            pos += paramCount * 2;
            continue;
         }

         pos += paramCount * 2;
      }

      return found;
   }

   // Second pass over the level data: creates the actors and links the launch queue.
   private static boolean loadLevel(byte[] data, int levelId) {
      int pos = 0;
      // Slots 0..2 hold id, x and y, followed by the record's parameter shorts from slot 3. The
      // array is reused for every record, so a value set for one record stays until overwritten.
      int[] params = new int[21];
      levelActors = new Actor[actorCount];
      int[][] ids = new int[3][];
      ids[0] = new int[actorCount];
      ids[1] = new int[extraCount];
      ids[2] = new int[0];
      // Up to 8 actor ids named by the launcher record. They are resolved to actors only after
      // every record has been created.
      int[] queueIds = new int[8];
      // Sequence number given to Actor.create for each actor, in file order.
      int nextIndex = 0;
      actorCount = 0;
      extraCount = 0;
      targetCount = 0;
      short currentLevel = -1;
      boolean found = false;

      while(pos < data.length) {
         int type = GameView.readByte(data, pos) & 255;
         pos++;
         int id = GameView.readShort(data, pos) & 65535;
         pos += 2;
         short posX = GameView.readShort(data, pos);
         pos += 2;
         short posY = GameView.readShort(data, pos);
         pos += 2;
         int paramCount = GameView.readShort(data, pos) & 65535;
         pos += 2;
         if(type == 1) {
            if(found) {
               break;
            }

            // The wanted level's header supplies the medal thresholds and the camera start. For a
            // width short of 640, cameraMaxX = (640 - 128) << 14 = 8388608.
            if((currentLevel = GameView.readShort(data, pos + 2)) == levelId) {
               silverScore = GameView.readInt(data, pos + 4);
               goldScore = GameView.readInt(data, pos + 8);
               cameraMaxX = GameView.readShort(data, pos + 14) - 128 << 14;
               cameraStartY = -(GameView.readShort(data, pos + 18) + 35 << 14);
            }

            pos += 4;
         }

         // Unlike scanLevel, this branch reads the parameters while copying them, so each case
         // continues the loop and never reaches the skip below.
         if(currentLevel == levelId && type != 1) {
            found = true;
            params[0] = id;
            params[1] = posX;
            params[2] = posY;

            for(int i = 3; i < 3 + paramCount; ++i) {
               params[i] = GameView.readShort(data, pos);
               pos += 2;
            }

            switch(type) {
            case 2:
            case 5:
            case 6:
            case 11:
            case 14:
            case 15:
            case 18:
               levelActors[actorCount] = Actor.create(type, 1, params, nextIndex++);
               ids[0][actorCount] = id;
               actorCount++;
               continue;
            case 3:
               levelActors[actorCount] = Actor.create(type, 1, params, nextIndex++);
               ids[0][actorCount] = id;
               actorCount++;
               targetCount++;
               continue;
            case 7:
               if(params[3] == 1) {
                  params[3] = 0;
               }

               levelActors[actorCount] = Actor.create(type, 1, params, nextIndex++);
               ids[0][actorCount] = id;
               actorCount++;
               continue;
            case 8:
               // params[12] is 1 only while the launcher is created and 2 afterwards. Parameters
               // 4..11 (params slots) hold the ids of up to 8 queued actors, with negative values
               // marking empty slots.
               params[12] = 1;
               launcherActor = levelActors[actorCount] = Actor.create(type, 1, params, nextIndex++);
               ids[0][actorCount] = id;
               actorCount++;
               params[12] = 2;

               for(int i = 0; i < 8; ++i) {
                  int queuedId;
                  if((queuedId = params[4 + i]) >= 0) {
                     queueIds[i] = queuedId;
                     queueLength++;
                  }
               }
               continue;
            case 9:
               levelActors[actorCount] = Actor.create(9, 1, params, nextIndex++);
               ids[0][actorCount] = id;
               actorCount++;
               continue;
            default:
               continue;
            }
         }

         pos += paramCount * 2;
      }

      // Each queued id is looked up in the list starting at Actor.layerLists[1]; the first actor
      // with an equal id wins.
      for(int i = 0; i < queueLength; ++i) {
         for(Actor actor = Actor.layerLists[1]; actor != null; actor = actor.next) {
            if(actor.id == queueIds[i]) {
               queue[i] = actor;
               break;
            }
         }
      }

      // Only the first queued actor starts animation 1: a kind 4 actor plays it once, the others
      // loop it.
      queue[0].animation.play(1, queue[0].kind == 4 ? 1 : -1);

      // Each later actor is told to follow the one before it, forming a chain behind queue[0].
      for(int i = queueLength - 1; i > 0; --i) {
         queue[i].follow(queue[i - 1]);
      }

      // queue[0] is placed at +344064 in x and -737280 in y from the launcher.
      int startX = launcherActor.x + 344064;
      int startY = launcherActor.y - 737280;
      queue[0].placeAt(startX, startY);

      for(int i = 0; i < 3; ++i) {
         ids[i] = null;
      }

      return true;
   }

   /**
    * Puts gameplay back to phase 0 with no change pending and phaseJustEntered set, so the next
    * gameplay update runs enterPhase for phase 0. aimVelX 294912 is the midpoint of its
    * 196608..393216 clamp.
    */
   private static void resetPhases() {
      phase = 0;
      previousPhase = -1;
      pendingPhase = -1;
      phaseChangePending = false;
      phaseJustEntered = true;
      Launcher.aimActive = false;
      freeLook = false;
      aimVelX = 294912;
      aimChanged = true;
      cameraReturnPending = false;
      aimVelY = 0;
      windY = 0;
      windX = 0;
      achievementUnlocked = false;
   }

   /**
    * Queues a phase change for stateGameplay. Unlike requestState it does not filter the current
    * phase, so asking for it again re-enters that phase.
    */
   private static void setPhase(int newPhase) {
      pendingPhase = newPhase;
      phaseChangePending = true;
   }

   /**
    * All listed phases set the same softkeys. Any other phase keeps the softkeys already set.
    */
   private static void setPhaseSoftkeys() {
      switch(phase) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 6:
         setSoftkeys(-1, -2, false);
         return;
      case 5:
      case 7:
         setSoftkeys(-1, -2, false);
         break;
      default:
         break;
      }
   }

   /**
    * Phases 2, 4 and 6 clip to 128x160 before drawing the world. Several screens blink text on bit
    * 512 of the millisecond clock, which flips every 512 ms.
    */
   private static void paintPhase() {
      GameView.setClip(0, 0, GameView.screenWidth(), GameView.screenHeight());
      switch(phase) {
      case 0:
         Actor.paintAll();
         return;
      case 1:
         Actor.paintAll();
         paintTutorial();
         return;
      case 2:
         GameView.setClip(0, 0, 128, 160);
         Actor.paintAll();
         if(gameState == 15) {
            // Scroll arrows show only while the camera is idle and the look controls apply: free
            // look in aim mode, or charge mode once scrolling has set an arrow color. Each arrow
            // is hidden when the camera is at its bound.
            if(state == 0 && (freeLook && !chargeControl || chargeControl && (leftArrowColor != 0 || rightArrowColor != 0))) {
               if(cameraX > cameraMinX) {
                  GameView.setColor(leftArrowColor);
                  GameView.fillTriangle(1, 80, 8, 70, 8, 90);
               }

               if(cameraX < cameraMaxX) {
                  GameView.setColor(rightArrowColor);
                  GameView.fillTriangle(127, 80, 120, 70, 120, 90);
               }
            }

            if(chargeControl) {
               if(charging) {
                  // Frame 0 is drawn first, then frame 1 + fromFixed(aimVelX - 196608) over it, so
                  // the lowest aimVelX of 196608 selects frame 1.
                  int power = GameView.fromFixed(aimVelX - 196608);
                  sprites[4].paintFrame(GameView.graphics, 0, (GameView.screenWidth() >> 1) + 7, 148, 0);
                  sprites[4].paintFrame(GameView.graphics, 1 + power, (GameView.screenWidth() >> 1) + 7, 148, 0);
               }
            } else if(!freeLook && !cameraReturnPending && queue[queueIndex] != null && state == 0) {
               int power = GameView.fromFixed(aimVelX - 196608);
               sprites[4].paintFrame(GameView.graphics, 0, (GameView.screenWidth() >> 1) + 7, 148, 0);
               sprites[4].paintFrame(GameView.graphics, 1 + power, (GameView.screenWidth() >> 1) + 7, 148, 0);
            }

            paintHud();
            return;
         }
         break;
      case 3:
         Actor.paintAll();
         if(gameState == 15) {
            paintHud();
            return;
         }
         break;
      case 4:
         GameView.setClip(0, 0, 128, 160);
         Actor.paintAll();
         paintHud();
         if((System.currentTimeMillis() & 512L) != 0L) {
            sprites[75].paintFrame(GameView.graphics, 20, 64, 56, 0);
            sprites[77].setPalette(1);
            sprites[77].drawString(GameView.graphics, getText(98), 64, 56, 3);
            return;
         }
         break;
      case 5: {
         paintBackdrop();
         if((System.currentTimeMillis() & 512L) != 0L) {
            sprites[75].paintFrame(GameView.graphics, 17, 64, 37, 0);
         }

         int medalFrame;
         // Medal frame from this attempt's score: 3 at goldScore or more, 4 at silverScore or
         // more, 5 below.
         if(score >= goldScore) {
            medalFrame = 3;
         } else if(score >= silverScore && score < goldScore) {
            medalFrame = 4;
         } else {
            medalFrame = 5;
         }

         sprites[75].paintFrame(GameView.graphics, medalFrame, 64, 37, 0);
         drawText(77, 0, levelTitle, 64, 14, 3);
         sprites[77].setPalette(1);
         sprites[77].drawString(GameView.graphics, getText(98), 64, 66, 3);
         sprites[77].setPalette(0);
         sprites[77].drawString(GameView.graphics, getText(97) + " " + score, 64, 56, 3);
         sprites[75].paintFrame(GameView.graphics, 3, 20, 95, 0);
         sprites[77].drawString(GameView.graphics, "" + goldScore, 20, 115, 3);
         sprites[75].paintFrame(GameView.graphics, 4, 65, 95, 0);
         sprites[77].drawString(GameView.graphics, "" + silverScore, 65, 115, 3);
         sprites[75].paintFrame(GameView.graphics, 5, 109, 95, 0);
         sprites[77].drawString(GameView.graphics, "5000", 109, 115, 3);
         if((System.currentTimeMillis() & 512L) != 0L) {
            sprites[77].setPalette(1);
            // After the last level of the last world only text 39 is shown; otherwise text 96
            // comes before it.
            if(lastWorld == 5 && lastLevel == 15) {
               sprites[77].drawString(GameView.graphics, getText(39), 64, 135, 3);
            } else {
               sprites[77].drawString(GameView.graphics, getText(96), 64, 131, 3);
               sprites[77].drawString(GameView.graphics, getText(39), 64, 135 + sprites[77].lineHeight, 3);
            }
         }

         if(achievementUnlocked) {
            sprites[77].setPalette(1);
            sprites[77].drawString(GameView.graphics, getText(95), GameView.screenWidth() >> 1, 7, 3);
            sprites[77].setPalette(0);
         }
         return;
      }
      case 6:
         GameView.setClip(0, 0, 128, 160);
         Actor.paintAll();
         paintHud();
         return;
      case 7:
         paintBackdrop();
         drawText(77, 0, levelTitle, 64, 14, 3);
         sprites[77].setPalette(1);
         sprites[77].drawString(GameView.graphics, getText(99), 64, 66, 3);
         sprites[77].setPalette(0);
         sprites[77].drawString(GameView.graphics, getText(97) + " " + score, 64, 56, 3);
         sprites[75].paintFrame(GameView.graphics, 3, 20, 95, 0);
         sprites[77].drawString(GameView.graphics, "" + goldScore, 20, 115, 3);
         sprites[75].paintFrame(GameView.graphics, 4, 65, 95, 0);
         sprites[77].drawString(GameView.graphics, "" + silverScore, 65, 115, 3);
         sprites[75].paintFrame(GameView.graphics, 5, 109, 95, 0);
         sprites[77].drawString(GameView.graphics, "5000", 109, 115, 3);
         if(achievementUnlocked) {
            sprites[77].setPalette(1);
            sprites[77].drawString(GameView.graphics, getText(95), GameView.screenWidth() >> 1, 7, 3);
            sprites[77].setPalette(0);
         }
         break;
      case 9:
         Actor.paintAll();
         if(gameState == 15) {
            paintHud();
         }

         // Phase 9 overlays a banner naming the bonus level from the actor's index, shown as
         // 1-based.
         if(bonusActor != null) {
            GameView.setColor(0xFFCCAA66);
            GameView.fillRect(2, 64, 124, 32);
            sprites[77].drawString(GameView.graphics, "Bonus level " + (bonusActor.index + 1) + " unlocked!", 64, 80, 3);
            return;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Runs one update of the current phase. Cases that break store needsRedraw into redraw at the
    * end; cases that return set redraw themselves or leave it as it is.
    */
   private static void updatePhase() {
      boolean needsRedraw;
      switch(phase) {
      // Phase 0 lasts a single update: it queues phase 1 and positions the world at the start
      // camera.
      case 0:
         setPhase(1);
         Actor.updateAll();
         updateCamera();
         Actor.setCamera(getCameraX(), getCameraY());
         Scene.setView(0, Actor.layerOffsetsX[0], -Actor.layerOffsetsY[0] + 240);
         Scene.updateLayer(0);
         needsRedraw = true;
         break;
      case 1:
         // The 2000 ms set when phase 0 was entered runs down here. When it expires with the
         // camera idle, the camera scrolls toward cameraMinX. Once the camera is idle again, the
         // tutorial runs, and phase 2 begins when the tutorial is off or dismissed.
         if(phaseTimer > 0) {
            phaseTimer -= GameView.frameTime;
            if(phaseTimer <= 0 && state == 0) {
               requestState(1);
               cameraReturnPending = false;
            }
         } else if(state == 0) {
            updateTutorial();
            if(!tutorialEnabled || tutorialDone) {
               setPhase(2);
            }
         }

         Actor.updateAll();
         updateCamera();
         Actor.setCamera(getCameraX(), getCameraY());
         Scene.setView(0, Actor.layerOffsetsX[0], -Actor.layerOffsetsY[0] + 240);
         Scene.updateLayer(0);
         needsRedraw = true;
         break;
      case 2:
      case 3: {
         // Physics steps run before the settle check, so worldSettled reflects this update's
         // physics when the turn-ending checks read it. Input is handled after those checks.
         stepOnce = false;
         checkSkipCode();
         int key = GameView.getLastKey();
         Actor.frameCollisions = 0;
         Actor.updateAll();
         if(!simulationHalted || stepOnce) {
            Launcher.stepPhysics();
            Launcher.resolveCollisions();
         }

         if(Launcher.checkSettled) {
            worldSettled = Launcher.isSettled();
            if(worldSettled) {
               Launcher.aimActive = false;
               launcherBusy = false;
            }
         }

         updateCamera();
         Actor.setCamera(getCameraX(), getCameraY());
         Scene.setView(0, Actor.layerOffsetsX[0], -Actor.layerOffsetsY[0] + 240);
         Scene.updateLayer(0);
         // When the world comes to rest: keepPlaying false ends the level through phase 4. An
         // empty queue with nothing flying goes to phase 6. Otherwise, a shot just taken sends the
         // camera back toward cameraMinX.
         if(!simulationHalted && worldSettled) {
            if(!keepPlaying) {
               scoringIndex = queueIndex;
               setPhase(4);
               return;
            }

            if(queueIndex >= queueLength && (flyingActor == null || flyingActor.motionState == 0)) {
               setPhase(6);
               return;
            }

            if(cameraReturnPending) {
               requestState(1);
               cameraReturnPending = false;
            }
         }

         // Special ability: once per flight, for actor kinds other than 0, on a fire press (key 11
         // or 5) after the actor reports abilityReady. timer restarts at 0 so updateActorMotion
         // times the ability from here.
         if(flyingActor != null && flyingActor.mode == 1 && !flyingActor.abilityUsed && flyingActor.abilityReady && flyingActor.kind != 0 && (key == 11 || key == 5)) {
            flyingActor.abilityUsed = true;
            flyingActor.timer = 0;
            flyingActor.animation.setAnimation(7, -1, true);
            if(flyingActor.kind != 3) {
               playSound(11, 2);
            }

            if(flyingActor.kind == 2) {
               flyingActor.effect.setSprite(sprites[3]);
               flyingActor.effect.play(0, 1);
            }
         }

         // Camera look: with the world settled and the camera idle, left and right scroll 393216
         // units per update, clamped to the bounds, and the arrow for that direction lights up.
         if(worldSettled && state == 0 && (freeLook && !chargeControl || chargeControl && !charging)) {
            leftArrowColor = 0;
            rightArrowColor = 0;
            if(GameView.isKeyHeld(10) || GameView.isKeyHeld(3)) {
               int target;
               if((target = cameraX - 393216) > cameraMinX) {
                  scrollCameraTo(target);
                  leftArrowColor = 0xFFFF00;
               } else {
                  scrollCameraTo(cameraMinX);
               }
            }

            if(GameView.isKeyHeld(12) || GameView.isKeyHeld(4)) {
               int target;
               if((target = cameraX + 393216) < cameraMaxX) {
                  scrollCameraTo(target);
                  rightArrowColor = 0xFFFF00;
               } else {
                  scrollCameraTo(cameraMaxX);
               }
            }
         }

         // Charge mode. Up and down tilt aimVelY only before charging begins. A fire press with
         // the camera idle arms the shot. Holding fire then raises aimVelX from 196608 by
         // toFixed(1)/2 per update, reaching the 393216 cap after 196608 / (toFixed(1)/2) updates.
         // The shot fires on isKeyPressed of the fire key or at the cap.
         if(chargeControl) {
            if(flyingActor == null && worldSettled && queueIndex < queueLength) {
               if(!charging) {
                  if(GameView.isKeyHeld(8) || GameView.isKeyHeld(1)) {
                     aimVelY += GameView.toFixed(1) / 2;
                     aimChanged = true;
                  }

                  if(GameView.isKeyHeld(14) || GameView.isKeyHeld(2)) {
                     aimVelY -= GameView.toFixed(1) / 2;
                     aimChanged = true;
                  }
               }

               if(aimVelY > 294912) {
                  aimVelY = 294912;
               }

               if(aimVelY < -98304) {
                  aimVelY = -98304;
               }

               if((key == 11 || key == 5) && state == 0) {
                  chargeArmed = true;
               }

               if((GameView.isKeyHeld(11) || GameView.isKeyHeld(5)) && chargeArmed) {
                  if(!charging) {
                     phaseTimer = 0;
                     charging = true;
                     aimVelX = 196608;
                  } else {
                     phaseTimer += 3;
                     aimVelX = 196608 + phaseTimer / 3 * GameView.toFixed(1) / 2;
                     if(aimVelX > 393216) {
                        aimVelX = 393216;
                     }
                  }
               }

               // Firing hands the queued actor to a new Launcher with the chosen speeds and
               // advances queueIndex. The camera switches to follow (state 3), and worldSettled
               // drops so no further shot starts until the physics settle again.
               if((GameView.isKeyPressed(11) || GameView.isKeyPressed(5) || aimVelX >= 393216) && chargeArmed) {
                  flyingActor = queue[queueIndex];
                  flyingActor.mode = 1;
                  launcher = new Launcher();
                  launcher.attach(0, 1, 6, 6, flyingActor);
                  Launcher.add(launcher);
                  Launcher.reset();
                  Actor.launchX = flyingActor.x;
                  Actor.launchY = flyingActor.y;
                  Actor.launchSpeedX = aimVelX;
                  Actor.launchSpeedY = aimVelY;
                  queueIndex++;
                  flyingActor.animation.play(2, -1);
                  cameraReturnPending = true;
                  shotFired = true;
                  chargeArmed = false;
                  trailActive = true;
                  shotStartX = flyingActor.x;
                  shotStartY = flyingActor.y;
                  aimChanged = false;
                  requestState(3);
                  playSound(16, 2);
                  worldSettled = false;
                  Actor.trailEffect.pointCount = 0;
                  hasLaunched = true;
                  launcherBusy = false;
                  charging = false;
                  return;
               }
            }
         } else if(queueIndex < queueLength && flyingActor == null && state == 0 && worldSettled) {
            if(GameView.isKeyPressed(6)) {
               freeLook = !freeLook;
            }

            if(!freeLook) {
               if(GameView.isKeyHeld(8) || GameView.isKeyHeld(1)) {
                  aimVelY += GameView.toFixed(1) / 2;
                  aimChanged = true;
               }

               if(GameView.isKeyHeld(14) || GameView.isKeyHeld(2)) {
                  aimVelY -= GameView.toFixed(1) / 2;
                  aimChanged = true;
               }

               if(GameView.isKeyHeld(10) || GameView.isKeyHeld(3)) {
                  aimVelX -= GameView.toFixed(1) / 2;
                  aimChanged = true;
               }

               if(GameView.isKeyHeld(12) || GameView.isKeyHeld(4)) {
                  aimVelX += GameView.toFixed(1) / 2;
                  aimChanged = true;
               }

               if(aimVelX > 393216) {
                  aimVelX = 393216;
               }

               if(aimVelX < 196608) {
                  aimVelX = 196608;
               }

               if(aimVelY > 294912) {
                  aimVelY = 294912;
               }

               if(aimVelY < -98304) {
                  aimVelY = -98304;
               }

               if(GameView.isKeyPressed(11) || GameView.isKeyPressed(5)) {
                  flyingActor = queue[queueIndex];
                  flyingActor.mode = 1;
                  launcher = new Launcher();
                  launcher.attach(0, 1, 6, 6, flyingActor);
                  Launcher.add(launcher);
                  Launcher.reset();
                  Actor.launchX = flyingActor.x;
                  Actor.launchY = flyingActor.y;
                  Actor.launchSpeedX = aimVelX;
                  Actor.launchSpeedY = aimVelY;
                  queueIndex++;
                  flyingActor.animation.play(2, -1);
                  cameraReturnPending = true;
                  shotFired = true;
                  trailActive = true;
                  shotStartX = flyingActor.x;
                  shotStartY = flyingActor.y;
                  aimChanged = false;
                  requestState(3);
                  playSound(16, 2);
                  worldSettled = false;
                  Actor.trailEffect.pointCount = 0;
                  hasLaunched = true;
                  launcherBusy = false;
                  freeLook = false;
               }
            }

            redraw = true;
         }

         return;
      }
      // Tally: once the camera stops, each unused queued actor in turn moves toward screen point
      // (68, 10) in 20 steps. An actor at (108, 90) gets stepX (68-108)/20 = -2 and stepY
      // (10-90)/20 = -4. The next actor starts once modeTime passes 6, and the level advances
      // after the last one's modeTime passes 25.
      case 4:
         Actor.updateAll();
         updateCamera();
         Actor.setCamera(getCameraX(), getCameraY());
         Scene.setView(0, Actor.layerOffsetsX[0], -Actor.layerOffsetsY[0] + 240);
         Scene.updateLayer(0);
         redraw = true;
         if(state != 0) {
            return;
         }

         // With no unused actors left, the level advances at once.
         if(queueIndex >= queueLength) {
            advanceLevel();
            setPhase(5);
            return;
         }

         if(scoringIndex >= queueLength) {
            if(queue[scoringIndex - 1].modeTime > 25) {
               advanceLevel();
               setPhase(5);
               return;
            }
            return;
         }

         if(queue[scoringIndex].mode != 5) {
            Actor actor = queue[scoringIndex];
            // Screen position comes from the world position, the actor layer's offsets and the 240
            // vertical shift also used for the tile view.
            actor.screenX = GameView.fromFixed(actor.x) - Actor.layerOffsetsX[actor.layer];
            actor.screenY = GameView.fromFixed(actor.y) - 240 + Actor.layerOffsetsY[actor.layer];
            actor.stepX = (68 - actor.screenX) / 20;
            actor.stepY = (10 - actor.screenY) / 20;
            actor.modeTime = 0;
            actor.effect.setPosition(actor.screenX, actor.screenY);
            actor.mode = 5;
            actor.solid = false;
         }

         if(queue[scoringIndex].mode == 5 && queue[scoringIndex].modeTime > 6) {
            scoringIndex++;
            return;
         }
         return;
      // Result screen: the fire key continues. After the last level it opens credits with the
      // ending. If the level now selected is still marked locked with no medal, it returns to
      // level select on the level just played. Otherwise it loads the next level. Progress is
      // saved in every case.
      case 5:
         Actor.updateAll();
         setSoftkeys(2, 91, false);
         if(GameView.isKeyPressed(11) || GameView.isKeyPressed(5)) {
            if(gameCompleted) {
               gameCompleted = false;
               showEnding = true;
               nextGameState = 16;
               loadSteps = menuReturnSteps;
            } else if((getCurrentLevelFlags() & ~0xffffff) == 0x10000000) {
               nextGameState = 8;
               loadSteps = menuReturnSteps;
               level = lastLevel;
               stage = lastStage;
               world = lastWorld;
            } else {
               nextGameState = 15;
               loadSteps = levelSteps;
               if(world != lastWorld) {
                  // Sets the previous world's tileset slot to null when the world changes, so
                  // level loading requests the new world's tileset.
                  sprites[tilesetSpriteIds[lastWorld]] = null;
               }
            }

            saveProgress();
            setGameState(4);
         }

         redraw = phaseFrames <= 1;
         return;
      // Queue exhausted: once the camera stops, the 2000 ms set on entering this phase runs down,
      // then phase 7 shows the result.
      case 6:
         Actor.updateAll();
         updateCamera();
         Actor.setCamera(getCameraX(), getCameraY());
         Scene.setView(0, Actor.layerOffsetsX[0], -Actor.layerOffsetsY[0] + 240);
         Scene.updateLayer(0);
         redraw = true;
         if(state != 0) {
            return;
         }

         if(queueIndex >= queueLength && phaseTimer > 0) {
            phaseTimer -= GameView.frameTime;
            if(phaseTimer <= 0) {
               setPhase(7);
               return;
            }
         }
         return;
      case 7:
         Actor.updateAll();
         setSoftkeys(2, 91, false);
         needsRedraw = phaseFrames <= 1;
         break;
      // Bonus message: returns to phase 2 when the actor's messageTime runs out.
      case 9:
         if(bonusActor.messageTime > 0) {
            bonusActor.messageTime -= GameView.frameTime;
            if(bonusActor.messageTime <= 0) {
               setPhase(2);
               return;
            }
         }
         return;
      default:
         return;
      }

      redraw = needsRedraw;
   }

   /**
    * Only phase 9 has exit work: it drops bonusActor so its banner is not shown again.
    */
   private static void exitPhase() {
      switch(phase) {
      case 0:
         return;
      case 1:
         return;
      case 2:
         return;
      case 3:
         return;
      case 4:
         return;
      case 5:
         return;
      case 9:
         bonusActor = null;
         break;
      default:
         break;
      }
   }

   /**
    * Runs once when a phase becomes current, in the same update and before updatePhase.
    */
   private static void enterPhase() {
      switch(phase) {
      case 0:
         // The level opens at the cameraMaxX bound. progressFlag = 1 marks a game as started and
         // is saved at once.
         cameraX = cameraMaxX;
         cameraY = cameraStartY;
         requestState(0);
         progressFlag = 1;
         phaseTimer = 2000;
         saveProgress();
         return;
      case 1:
         // Entering phase 1 from any phase other than 0 reloads the level through the loading
         // state, so actors and queue are rebuilt.
         if(previousPhase != 0) {
            restartLevel();
         }

         cameraX = cameraMaxX;
         cameraY = cameraStartY;
         charging = false;
         chargeArmed = false;
         queueIndex = 0;
         flyingActor = null;
         score = 0;
         stopMusic();
         // Music: level index 15 and above plays track 9, fixedMusic plays 1 + world, and
         // otherwise 1 + GameView.random(0, 6) is played.
         if(level >= 15) {
            playSoundQueued(9, false, 1);
            return;
         }

         if(fixedMusic) {
            playSoundQueued(1 + world, false, 1);
            return;
         }

         playSoundQueued(1 + GameView.random(0, 6), false, 1);
         return;
      case 2:
         if(previousPhase == 1) {
            return;
         }
         break;
      case 3:
         return;
      // With actors left, the camera scrolls toward cameraMinX so the tally can run; with none, it
      // stays put.
      case 4:
         if(queueIndex >= queueLength) {
            requestState(0);
         } else {
            requestState(1);
         }

         scoringIndex = queueIndex;
         return;
      // Stores the better of the saved best and this score, then derives the medal from that best,
      // not from this attempt.
      case 5: {
         int best = getBestScore(lastWorld, lastStage, lastLevel);
         if(score > best) {
            best = score;
         }

         setBestScore(lastWorld, lastStage, lastLevel, best);
         int medal;
         if(best >= goldScore) {
            medal = 0x80000000;
         } else if(best >= silverScore) {
            medal = 0x40000000;
         } else {
            medal = 0x20000000;
         }

         // The medal is rewritten when the saved one holds 0x20000000, when a saved 0x40000000 is
         // beaten by 0x80000000, or when no medal bit is set; a saved 0x80000000 is kept. setMedal
         // replaces the whole flag byte, so this also clears the lock flag.
         if((getMedal(lastWorld, lastStage, lastLevel) & 0x20000000) == 0x20000000
               || (getMedal(lastWorld, lastStage, lastLevel) & 0x40000000) == 0x40000000 && medal == 0x80000000
               || (getMedal(lastWorld, lastStage, lastLevel) & 0x20000000) != 0x20000000
               && (getMedal(lastWorld, lastStage, lastLevel) & 0x40000000) != 0x40000000
               && (getMedal(lastWorld, lastStage, lastLevel) & 0x80000000) != 0x80000000) {
            setMedal(lastWorld, lastStage, lastLevel, medal);
         }

         // Achievement lastWorld is earned by finishing level 15 of that world.
         if(lastLevel == 15 && achievements[lastWorld] == 0) {
            achievements[lastWorld] = 1;
            achievementUnlocked = true;
         }

         // Achievement lastWorld + 6 needs getMedal to return exactly 0x80000000 for levels 0..15
         // of the world, so any extra flag bit fails the check.
         if(medal == 0x80000000) {
            boolean allGold = true;

            for(int i = 0; i <= 15; ++i) {
               if(getMedal(lastWorld, lastStage, i) != 0x80000000) {
                  allGold = false;
                  break;
               }
            }

            if(achievements[lastWorld + 6] == 0 && allGold) {
               achievements[lastWorld + 6] = 1;
               achievementUnlocked = true;
            }
         }

         // Score achievements are stored at 12 + i, following Achievements.scoreThresholds in
         // order.
         for(int i = 0; i < Achievements.scoreThresholds.length; ++i) {
            if(totalScore >= Achievements.scoreThresholds[i] && achievements[12 + i] == 0) {
               achievements[12 + i] = 1;
               achievementUnlocked = true;
            }
         }

         // The last achievement is earned once entries 0..15 are all 1.
         if(achievements[achievements.length - 1] == 0) {
            boolean allDone = true;

            for(int i = 0; i < achievements.length - 2; ++i) {
               if(achievements[i] != 1) {
                  allDone = false;
                  break;
               }
            }

            if(allDone) {
               achievements[achievements.length - 1] = 1;
               achievementUnlocked = true;
            }
         }

         saveProgress();
         // Track 10 plays after level index 15 and track 7 after the others.
         playSoundQueued(lastLevel >= 15 ? 10 : 7, false, 1);
         return;
      }
      // Both branches stop the music and play sound 15. Only with the queue used up is the camera
      // held and the 2000 ms timer started; otherwise the camera scrolls toward cameraMinX.
      case 6:
         if(queueIndex >= queueLength) {
            requestState(0);
            stopMusic();
            playSound(15, 2);
            phaseTimer = 2000;
            break;
         }

         requestState(1);
         stopMusic();
         playSound(15, 2);
         return;
      case 7:
         // The uncleared result also rechecks the score achievements, since totalScore may have
         // crossed a threshold.
         playSoundQueued(8, false, 1);

         for(int i = 0; i < Achievements.scoreThresholds.length; ++i) {
            if(totalScore >= Achievements.scoreThresholds[i] && achievements[12 + i] == 0) {
               achievements[12 + i] = 1;
               achievementUnlocked = true;
            }
         }

         if(achievements[achievements.length - 1] == 0) {
            boolean allDone = true;

            for(int i = 0; i < achievements.length - 2; ++i) {
               if(achievements[i] != 1) {
                  allDone = false;
                  break;
               }
            }

            if(allDone) {
               achievements[achievements.length - 1] = 1;
               achievementUnlocked = true;
            }
         }
         break;
      default:
         break;
      }
   }

   /**
    * Advances flyingActor one motion step, using aimVelX and aimVelY as its live velocity. After
    * the ability is used, the actor's kind reshapes the velocity. timer counts from 1, so timer <
    * 10 covers the first 9 steps. Wind is added afterwards, and the actor moves.
    */
   public static final void updateActorMotion() {
      if(flyingActor == null) {
         return;
      }

      if(flyingActor.abilityUsed) {
         // Kind 2 holds aimVelY at 32768 and brakes aimVelX by 163840 per step to a stop for 9
         // steps. It then restarts at 360448 and speeds up by 65536 a step, so its first step
         // after the pause moves 425984 before wind.
         if(flyingActor.kind == 2) {
            flyingActor.timer++;
            aimVelY = 32768;
            if(flyingActor.timer < 10) {
               aimVelX -= 163840;
               if(aimVelX <= 0) {
                  aimVelX = 0;
               }
            } else {
               if(aimVelX == 0) {
                  aimVelX = 360448;
               }

               if(flyingActor.animation.current == 7) {
                  flyingActor.animation.play(2, -1);
               }

               aimVelX += 65536;
            }
         }

         // Kind 1 hovers with no horizontal speed for 9 steps, then drops: aimVelY is reduced by
         // 49152 per step on top of gravity.
         if(flyingActor.kind == 1) {
            flyingActor.timer++;
            if(flyingActor.timer < 10) {
               aimVelX = 0;
               aimVelY = 32768;
            } else {
               if(aimVelY == 32768) {
                  aimVelY = -49152;
               } else {
                  aimVelY -= 49152;
               }

               if(flyingActor.animation.current == 7) {
                  flyingActor.animation.play(2, -1);
               }

               aimVelX = 0;
            }
         }

         // Kind 3 stops and switches to mode 6, returning before the move.
         if(flyingActor.kind == 3) {
            aimVelX = 0;
            aimVelY = 0;
            flyingActor.mode = 6;
            return;
         }

         // Kind 4 hovers for 9 steps, then on step 10 only gets 393216 in both axes; gravity takes
         // over afterwards.
         if(flyingActor.kind == 4) {
            flyingActor.timer++;
            if(flyingActor.timer < 10) {
               aimVelX = 0;
               aimVelY = 32768;
            } else if(flyingActor.timer == 10) {
               aimVelX = 393216;
               aimVelY = 393216;
               if(flyingActor.animation.current == 7) {
                  flyingActor.animation.play(2, -1);
               }
            }
         }
      }

      // x moves by aimVelX after wind. aimVelY loses 16384 of gravity and gains windY, and y
      // decreases by aimVelY - 16384. With aimVelY 32768 and no wind, aimVelY becomes 16384 and y
      // does not change, which is how the hover steps hold height.
      aimVelX += windX;
      flyingActor.x = flyingActor.x + aimVelX;
      aimVelY = aimVelY - 16384 + windY;
      flyingActor.y = flyingActor.y - (aimVelY - 16384);
   }

   /**
    * Predicts 10 points from the next queued actor with the current aim, using the same step as
    * updateActorMotion but without wind or abilities. With aimVelY 294912 the first step lowers
    * the speed to 278528 and moves y by -262144. Points are stored as x, y pairs.
    */
   public static void updateTrackPoints() {
      Actor.trajectoryGuide.pointCount = 10;
      trajectoryVelY = aimVelY;
      Actor.trajectoryGuide.points[0] = queue[queueIndex].x;
      Actor.trajectoryGuide.points[1] = queue[queueIndex].y;

      for(int i = 1; i < Actor.trajectoryGuide.pointCount; ++i) {
         int pointX = Actor.trajectoryGuide.points[2 * i - 2] + aimVelX;
         trajectoryVelY -= 16384;
         int pointY = Actor.trajectoryGuide.points[2 * i + 1 - 2] - (trajectoryVelY - 16384);
         Actor.trajectoryGuide.points[2 * i] = pointX;
         Actor.trajectoryGuide.points[2 * i + 1] = pointY;
      }
   }

   /**
    * Reloads the current level through the loading state with levelSteps, then returns to
    * gameplay.
    */
   private static void restartLevel() {
      nextGameState = 15;
      loadSteps = levelSteps;
      setGameState(4);
   }

   /**
    * Maps a level to its levelGrid slot as 2 + 18 * world + 17 * stage + level. With stage 0,
    * world 0 level 0 is slot 2 and world 5 level 15 is slot 107, the last of 108.
    */
   private static int gridIndex(int worldId, int stageId, int levelId) {
      return 1 + 18 * worldId + (1 + 17 * stageId) + levelId;
   }

   /**
    * Low 24 bits of the slot: the best score.
    */
   private static int getBestScore(int worldId, int stageId, int levelId) {
      return levelGrid[gridIndex(worldId, stageId, levelId)] & 0xffffff;
   }

   /**
    * High byte of the slot, lock and medal flags together; getLevelFlags returns the same bits.
    */
   private static int getMedal(int worldId, int stageId, int levelId) {
      return levelGrid[gridIndex(worldId, stageId, levelId)] & ~0xffffff;
   }

   private static int getCurrentLevelFlags() {
      return getLevelFlags(world, stage, level);
   }

   private static int getLevelFlags(int worldId, int stageId, int levelId) {
      return levelGrid[gridIndex(worldId, stageId, levelId)] & ~0xffffff;
   }

   /**
    * Replaces the score and keeps the flags. The value must fit in 24 bits to stay out of the flag
    * byte.
    */
   private static void setBestScore(int worldId, int stageId, int levelId, int value) {
      levelGrid[gridIndex(worldId, stageId, levelId)] = value | getLevelFlags(worldId, stageId, levelId);
   }

   /**
    * Replaces the whole flag byte with flags and keeps the score, so writing a medal also clears
    * the lock bit.
    */
   private static void setMedal(int worldId, int stageId, int levelId, int flags) {
      levelGrid[gridIndex(worldId, stageId, levelId)] = getBestScore(worldId, stageId, levelId) | flags;
   }

   /**
    * Same as setMedal: the flag byte is replaced, not combined.
    */
   private static void addLevelFlags(int worldId, int stageId, int levelId, int flags) {
      levelGrid[gridIndex(worldId, stageId, levelId)] = getBestScore(worldId, stageId, levelId) | flags;
   }

   /**
    * Clears only the given flag bits, keeping the other flags and the score.
    */
   private static void clearLevelFlags(int worldId, int stageId, int levelId, int flags) {
      levelGrid[gridIndex(worldId, stageId, levelId)] = getBestScore(worldId, stageId, levelId) | getLevelFlags(worldId, stageId, levelId) & ~flags;
   }

   /**
    * Resets the walk through loadSteps, which must be set before the loading state is entered.
    */
   private static void startLoading() {
      loadingDone = false;
      loadingActive = true;
      stepIndex = 0;
      stepCount = loadSteps.length;
      subStepActive = false;
      stepPrefix = "";
   }

   /**
    * Once every step has run, asks for nextGameState; the switch itself happens at the next
    * updateStateMachine.
    */
   private static boolean finishLoading() {
      if(loadingActive && loadingDone) {
         setGameState(nextGameState);
         loadingActive = false;
         nextGameState = -1;
         return true;
      }
      return false;
   }

   /**
    * Runs one loading step code. Steps that read pack entries use the pack opened by an earlier
    * step in the same list, so lists pair an open (1, 2, 6, 7, 8, 10) with its readers and a close
    * (0).
    */
   private static void runLoadStep(int step) throws Exception {
      switch(step) {
      case 0:
         logStep("CLOSING PACKAGE");
         GameView.closePack();
         return;
      case 1:
         logStep("OPEN PACK (FONT)");
         GameView.openPack("/2");
         return;
      case 2:
         logStep("OPEN PACK (LEVEL)");
         GameView.openPack(levelPackPaths[world]);
         return;
      case 6:
         logStep("OPEN PACK (SPRITES)");
         GameView.openPack("/4");
         return;
      case 7:
         logStep("OPEN PACK (SPRITES)");
         GameView.openPack("/7");
         return;
      case 8:
         logStep("OPEN PACK (MAP)");
         GameView.openPack(mapPackPaths[world]);
         return;
      case 10:
         logStep("OPEN PACK (GUI)");
         GameView.openPack("/8");
         return;
      // Queues a full release of every non-system sprite. Unless the next state is gameplay, the
      // release runs at once; otherwise it waits for the request batch of step 140.
      case 20:
         logStep("RELEASING SPRITES (NON-SYSTEM)");
         releaseNonSystemSprites();
         if(nextGameState != 15) {
            flushSpriteRequests();
         }
         break;
      case 21:
         logStep("RELEASING TILESETS");
         Scene.releaseLayer(0);
         return;
      case 22:
         return;
      case 23:
         return;
      // Also drops the queue, launcher and layer offset arrays, which step 53 rebuilds.
      case 24:
         logStep("RELEASING ACTORS");
         Actor.releaseAll();
         queue = null;
         flyingActor = null;
         launcherActor = null;
         Actor.layerOffsetsX = null;
         Actor.layerOffsetsY = null;
         return;
      case 30:
         logStep("COMMON TEXT");
         GameView.loadStrings("/RU", 0);
         GameView.loadStringOffsets("/RU", 1);
         return;
      case 31:
         logStep("FONTS");
         // Slot 77 loads palettes 0 and 1 (mask 3) and keeps its data; slot 78 loads palette 0.
         sprites[77] = loadSprite(0, 3, false, true, true);
         sprites[78] = loadSprite(1, 1, false, true);
         return;
      case 32: {
         logStep("CHARACTER MAPPING TABLE");
         // Both fonts share one character map, read from entry 2 of the font pack.
         int[] charMap = (int[])GameView.readPackObject(2);
         sprites[78].setCharMap(charMap);
         sprites[77].setCharMap(charMap);
         sprites[77].lineSpacing = 4;
         sprites[78].lineSpacing = 3;
         return;
      }
      case 33:
         logStep("LOAD SYSTEM IMAGES");
         return;
      case 34: {
         logStep("INITIALIZE IGP");
         GameView.openPack("/6");
         // Entry 0 of pack /6 becomes images[2], the icon Ui.paintIcon draws beside the IGP item.
         // The pack is closed before Ui.init.
         byte[] data = GameView.readPackEntry(0);
         images[2] = Image.createImage(data, 0, data.length);
         GameView.closePack();
         Ui.init(GloftRATS.instance, GameView.display, GameView.screenWidth(), GameView.screenHeight());
         return;
      }
      case 35:
         logStep("READING JAD PARAMS");
         return;
      // During boot the previous state is the splash, which leads to the sound prompt (3).
      // menuSteps runs after that prompt, so this step then picks the title (5).
      case 36:
         logStep("PICKING NEXT STATE");
         nextGameState = 5;
         if(previousGameState == 3) {
            nextGameState = 5;
            return;
         }

         nextGameState = 3;
         return;
      case 37:
         return;
      case 38:
         logStep("READING RMS");
         loadProgress();
         return;
      case 39:
         logStep("LOADING SOUNDS");
         // 19 sound slots. requestSound queues a load for every slot not already loaded, and step
         // 141 executes the batch.
         Scene.initSounds(19);
         requestSound(0);
         requestSound(1);
         requestSound(2);
         requestSound(3);
         requestSound(4);
         requestSound(5);
         requestSound(6);
         requestSound(7);
         requestSound(8);
         requestSound(9);
         requestSound(10);
         requestSound(11);
         requestSound(12);
         requestSound(13);
         requestSound(14);
         requestSound(15);
         requestSound(16);
         requestSound(18);
         requestSound(17);
         return;
      case 40:
         logStep("CREATE PHYSICS");
         return;
      case 41:
         // Menu item buffer of 20 entries and one saved cursor per menu slot.
         menuItems = new int[20];
         savedCursors = new int[7];
         return;
      case 42:
         uiSprites = new SpriteSet[8];
         return;
      case 43:
         // Only missing UI sprites are loaded, so a return to the menus reloads just what level
         // loading or the IGP screen dropped.
         if(uiSprites[0] == null) {
            uiSprites[0] = loadSprite(0, 1, true, true);
         }

         if(uiSprites[1] == null) {
            uiSprites[1] = loadSprite(1, 1, true, true);
         }

         if(uiSprites[2] == null) {
            uiSprites[2] = loadSprite(2, 1, true, true);
         }

         if(uiSprites[3] == null) {
            uiSprites[3] = loadSprite(3, 1, true, true);
         }
         break;
      case 44:
         // Frees menu-only UI sprites and the map animation before a level loads. Slots 1, 3 and 6
         // stay, because softkeys and dialogs, the loading bar and the tutorial panel use them.
         uiSprites[0] = null;
         uiSprites[2] = null;
         uiSprites[4] = null;
         uiSprites[5] = null;
         uiSprites[7] = null;
         mapAnimation = null;
         return;
      case 45:
         Launcher.init();
         return;
      case 46:
         tileVariants = null;
         // One row per tile sprite 7..20 with 12 variant columns. scanLevel fills it and
         // loadSprite reads it.
         tileVariants = new int[14][12];
         return;
      case 47:
         tileVariants = null;
         return;
      case 48:
         sprites[75] = loadSprite(75, 1, true, true);
         return;
      case 50:
         logStep("LOADING GAMEPLAY LEVEL COUNT");
         // Clears the tutorial queue so scanLevel queues only this level's topics. It then counts
         // actors and queues sprite loads from entry 0 of the level pack. The world tileset and
         // sprites 1..4 join the same batch for step 140.
         resetTutorial();
         scanLevel(GameView.readPackEntry(0), level);
         requestSpriteLoad(tilesetSpriteIds[world], 1, 24);
         requestSpriteLoad(1, 1, 24);
         requestSpriteLoad(2, 1, 24);
         requestSpriteLoad(3, 1, 24);
         requestSpriteLoad(4, 1, 24);
         return;
      case 51:
         logStep("LOADING GAMEPLAY LEVEL");
         loadLevel(GameView.readPackEntry(0), level);
         return;
      // Builds tile layer 0 from map pack entries 0..2 with the world tileset, which step 140 must
      // already have loaded.
      case 52:
         logStep("LOADING TILEMAP");
         Scene.initLayers(GameView.screenWidth(), GameView.screenHeight(), 12, 12);
         Scene.loadLayer(0, GameView.readPackEntry(0), GameView.readPackEntry(1), GameView.readPackEntry(2), sprites[tilesetSpriteIds[world]], true, 16, 0, 0);
         return;
      case 53:
         logStep("CREATING ENTITIES - GAMEPLAY");
         // Creates two effect actors, the trail and the trajectory guide, before any level actor.
         // The queue is allocated empty, for loadLevel to fill.
         Actor.trailEffect = Actor.create(-3, 1, null, Actor.effectId);
         Actor.trajectoryGuide = Actor.create(-3, 1, null, Actor.effectId);
         Actor.layerOffsetsX = new int[6];
         Actor.layerOffsetsY = new int[6];
         queue = new Actor[8];
         queueLength = 0;
         queueIndex = 0;
         worldSettled = false;
         simulationHalted = false;
         resetScore();
         return;
      // Marks the world settled so the first shot can be aimed without waiting for a physics
      // check.
      case 54:
         Launcher.reset();
         worldSettled = true;
         return;
      case 55:
         if(uiSprites[4] == null) {
            uiSprites[4] = loadSprite(4, 1, true, true);
         }

         if(uiSprites[5] == null) {
            uiSprites[5] = loadSprite(5, 1, true, true);
         }

         if(uiSprites[6] == null) {
            uiSprites[6] = loadSprite(6, 1, true, true);
         }

         if(uiSprites[7] == null) {
            uiSprites[7] = loadSprite(7, 1, true, true);
         }
         break;
      case 140:
         // Runs the sprite request batch. processSpriteRequests stops after each fresh load and
         // returns true while requests remain, which keeps updateLoading on this step for another
         // sub-step.
         if(!subStepActive) {
            subStepActive = true;
            subStepCount = countPendingSprites();
            logStep("[0/" + subStepCount + "] - EXECUTE SPRITE REQUESTS");
         } else {
            logStep("EXECUTE SPRITE REQUESTS");
         }

         subStepActive = processSpriteRequests();
         return;
      case 141:
         if(!subStepActive) {
            // Pack /0 is opened only on the first run; later runs continue the same batch.
            subStepActive = true;
            subStepCount = countSoundRequests();
            logStep("[0/" + subStepCount + "] - EXECUTE SOUND REQUESTS");
            GameView.openSoundPack("/0");
         } else {
            logStep("EXECUTE SOUND REQUESTS");
         }

         subStepActive = processSoundRequests();
         return;
      case 142:
         logStep("EXECUTE MMAP REQUESTS");

         // Loads the mmap data requested for tile sprites 7..20.
         for(int i = 7; i < 21; ++i) {
            loadMmap(i);
         }
         return;
      case 143:
         // Queues the release of sprites 7..40 and flushes after each request, so every release
         // runs immediately.
         for(int i = 7; i <= 40; ++i) {
            setSpriteRequest(i, 65535, 1, 0);
            flushSpriteRequests();
         }
         return;
      default:
         logStep("UNKNOWN!!!");
         break;
      }
   }

   /**
    * Runs one step per update. An exception from a step is printed and loading moves on, so a
    * failing step does not stall the screen. A step that leaves subStepActive true runs again on
    * the next update, with subStep counting the repeats.
    */
   private static void updateLoading() {
      if(stepIndex == 0) {
         loadStartTime = System.currentTimeMillis();
      }

      stepPrefix = "Step [" + stepIndex + "/" + stepCount + "] - ";
      if(subStepActive) {
         stepPrefix = stepPrefix + "[" + subStep + "/" + subStepCount + "] - ";
      }

      try {
         runLoadStep(loadSteps[stepIndex]);
      } catch (Exception e) {
         e.printStackTrace();
      }

      if(!loadingDone) {
         if(subStepActive) {
            subStep++;
            return;
         }

         stepIndex++;
         subStep = 0;
         if(stepIndex >= stepCount) {
            loadingDone = true;
            GameView.setProgressState(-1);
         }
      }
   }

   // The loading log line is built but not printed.
   private static void logStep(String message) {
      new StringBuffer().append(stepPrefix).append(message);
   }

   private static SpriteSet loadSprite(int id, int palettes, boolean buildCache, boolean finalize, boolean keepData) {
      return loadSprite(id, palettes, 0, 0, buildCache, finalize, keepData);
   }

   private static SpriteSet loadSprite(int id, int palettes, boolean buildCache, boolean finalize) {
      return loadSprite(id, palettes, 0, 0, buildCache, finalize, false, false);
   }

   private static SpriteSet loadSprite(int id, int palettes, int paletteMode, int paletteArg, boolean buildCache, boolean finalize, boolean keepData) {
      return loadSprite(id, palettes, paletteMode, paletteArg, buildCache, finalize, keepData, false);
   }

   /**
    * Loads sprite id from the open pack and handles each palette set in the palettes mask. The
    * loop runs while higher bits remain, so mask 5 handles palettes 0 and 2 and stops. paletteMode
    * 1 remaps a palette and 2 creates one. The data is freed at the end, so any cache must be
    * built here.
    */
   private static SpriteSet loadSprite(int id, int palettes, int paletteMode, int paletteArg, boolean buildCache, boolean finalize, boolean keepData, boolean forceFinalize) {
      SpriteSet sprite = new SpriteSet();
      sprite.load(GameView.readPackEntry(id), 0);
      if(keepData) {
         sprite.setKeepData(true);
      }

      for(int palette = 0; palettes >> palette != 0; ++palette) {
         if((palettes >> palette & 1) != 0) {
            if(paletteMode != 0) {
               if(paletteMode == 1) {
                  sprite.remapPalette(palette, paletteArg);
               } else if(paletteMode == 2) {
                  sprite.createPalette(palette);
               }
            }

            if(buildCache) {
               // During level loading, tile sprites 7..20 cache only the variant columns that
               // scanLevel marked in row id - 7 of tileVariants; elsewhere the cache is built from
               // frame 0.
               if(id > 6 && id <= 20 && (loadSteps == firstLevelSteps || loadSteps == levelSteps)) {
                  for(int variant = 0; variant < 12; ++variant) {
                     if(tileVariants[id - 6 - 1][variant] == 1) {
                        sprite.buildFrameCache(palette, variant, variant, -1);
                     }
                  }
               } else {
                  sprite.buildFrameCache(palette, 0, -1, -1);
               }
            }
         }
      }

      // The cache is finalized only when one was built or forceFinalize is set, and finalize is
      // also set.
      if((buildCache || forceFinalize) && finalize) {
         sprite.finalizeCache();
      }

      sprite.freeData();
      return sprite;
   }

   /**
    * Copies items into menuItems, disabling (0x80000000) entries whose level is locked with no
    * medal: in level select this is per level of selectedWorld, on the world map per world's first
    * level. It then restores the list window.
    */
   private static void setMenuItems(int cursorSlot, int[] items, int visible) {
      menuSource = items;
      listLength = items.length;

      for(int i = 0; i < listLength; ++i) {
         if(gameState == 8) {
            if((getLevelFlags(selectedWorld, stage, i) & ~0xffffff) == 0x10000000) {
               menuItems[i] = 0x80000000 | items[i];
            } else {
               menuItems[i] = items[i];
            }
         } else if(gameState == 7) {
            if((getLevelFlags(i, stage, 0) & ~0xffffff) == 0x10000000) {
               menuItems[i] = 0x80000000 | items[i];
            } else {
               menuItems[i] = items[i];
            }
         } else {
            menuItems[i] = items[i];
         }
      }

      setMenuWindow(cursorSlot, visible);
   }

   /**
    * Restores the saved cursor of cursorSlot (0 for a negative slot) and scrolls so it is visible.
    * With 5 visible rows and cursor 7, listTop becomes 3.
    */
   private static void setMenuWindow(int cursorSlot, int visible) {
      listTop = 0;
      listVisible = visible;
      listCursor = cursorSlot < 0 ? 0 : savedCursors[cursorSlot];
      if(listCursor > listLength) {
         listCursor = 0;
      }

      if(listCursor > listVisible - 1) {
         listTop = listCursor - (listVisible - 1);
      }
   }

   // Disables the item; when asked to remove it, the following items move up one slot.
   private static void markMenuItem(int item, boolean remove) {
      boolean removed = false;

      for(int i = 0; i < listLength; ++i) {
         if(menuItems[i] == item) {
            menuItems[i] |= 0x80000000;
            if(remove) {
               removed = true;
            }
         }

         if(removed) {
            menuItems[i] = menuItems[i + 1];
         }
      }

      if(removed) {
         listLength--;
         if(listCursor > listLength) {
            listCursor = 0;
         }

         if(listCursor > listVisible - 1) {
            listTop = listCursor - (listVisible - 1);
         }
      }
   }

   private static void replaceMenuItem(int item, int replacement) {
      for(int i = 0; i < listLength; ++i) {
         if(menuItems[i] == item) {
            menuItems[i] = replacement;
            return;
         }
      }
   }

   /**
    * Moves the cursor on the 4x4 level grid, skipping disabled cells. Up and down move by 4 and
    * wrap within the column: up from 1 gives 13, down from 14 gives 2. Left and right wrap within
    * the row. The loops expect an enabled cell along the path.
    */
   private static void moveGridCursor() {
      int key;
      if((key = GameView.getKeyPressed()) == 1 || key == 8) {
         do {
            listCursor -= 4;
            if(listCursor < 0) {
               listCursor = 16 + listCursor;
            }
         } while((menuItems[listCursor] & 0x80000000) == 0x80000000);

         redraw = true;
      }

      if(key == 2 || key == 14) {
         do {
            listCursor += 4;
            if(listCursor > 15) {
               listCursor = listCursor - 15 - 1;
            }
         } while((menuItems[listCursor] & 0x80000000) == 0x80000000);

         redraw = true;
      }

      if(key == 3 || key == 10) {
         int row = listCursor / 4;

         do {
            listCursor--;
            if(listCursor < row * 4) {
               listCursor = row * 4 + 3;
            }
         } while((menuItems[listCursor] & 0x80000000) == 0x80000000);

         redraw = true;
      }

      if(key == 4 || key == 12) {
         int row = listCursor / 4;

         do {
            listCursor++;
            if(listCursor > row * 4 + 3) {
               listCursor = row * 4;
            }
         } while((menuItems[listCursor] & 0x80000000) == 0x80000000);

         redraw = true;
      }
   }

   /**
    * Moves up or down with wraparound, skipping disabled entries and shifting listTop so the
    * cursor stays visible. Wrapping upward to the end shows the last listVisible entries. Sound 17
    * plays on every move.
    */
   private static void moveListCursor() {
      int key;
      if((key = GameView.getKeyPressed()) == 1 || key == 8) {
         do {
            listCursor--;
            if(listCursor < listTop) {
               listTop--;
            }

            if(listCursor < 0) {
               listCursor = listLength - 1;
               listTop = 0 > listLength - listVisible ? 0 : listLength - listVisible;
            }
         } while((menuItems[listCursor] & 0x80000000) == 0x80000000);

         playSound(17, 2);
         redraw = true;
      }

      if(key == 2 || key == 14) {
         do {
            listCursor++;
            if(listCursor > listTop + listVisible - 1) {
               listTop++;
            }

            if(listCursor == listLength) {
               listCursor = 0;
               listTop = 0;
            }
         } while((menuItems[listCursor] & 0x80000000) == 0x80000000);

         playSound(17, 2);
         redraw = true;
      }
   }

   /**
    * A queued pendingAction starts a closing slide. Opening (+1) adds the frame time to
    * transitionTime up to 300. Closing (-1) completes in the same update and, when applyAction is
    * set, performs the action; actions 2 and 3 then start an opening slide. Returns true on the
    * update a slide completes.
    */
   private static boolean updateSlideAnim(boolean applyAction) {
      if(pendingAction != 0 && transitionDir == 0) {
         transitionDir = -1;
      }

      if(transitionDir > 0) {
         transitionTime += GameView.frameTime;
         redraw = true;
         if(transitionTime > 300) {
            transitionTime = 300;
            transitionDir = 0;
            return true;
         }
      } else if(transitionDir < 0) {
         transitionTime -= GameView.frameTime;
         redraw = true;
         transitionTime = 0;
         transitionDir = 0;
         if(applyAction) {
            if(pendingAction == 4) {
               setGameState(nextGameState);
            } else if(pendingAction == 1) {
               setGameState(4);
            } else if(pendingAction == 2) {
               dialogActive = true;
               transitionDir = 1;
            } else if(pendingAction == 3) {
               dialogActive = false;
               transitionDir = 1;
            }
         }

         pendingAction = 0;
         return true;
      }

      return false;
   }

   /**
    * Draws up to listVisible rows 17 pixels apart, the first at centerY - (rows - 1) * 8; five
    * rows around 106 start at 74. Disabled, selected and IGP-highlighted entries get different
    * frames and palettes. Level select, world map, sound, control and IGP entries use their own
    * layouts.
    */
   private static void paintMenuList(int centerY) {
      int y = centerY - ((listLength < listVisible ? listLength : listVisible) - 1) * 8;
      uiSprites[1].paintFrame(GameView.graphics, 8, GameView.screenWidth() >> 1, y - 10, 0);

      for(int row = 0; row < (listLength < listVisible ? listLength : listVisible); ++row) {
         int index;
         if((index = (listTop + row) % listLength) >= 0) {
            // menuSource set means entries are text ids; otherwise each row is listTextId followed
            // by its 1-based index.
            String label = menuSource != null ? getText(menuItems[index] & 0xfffffff) : getText(listTextId) + " " + (index + 1);
            sprites[77].measure(label.toUpperCase());
            if(gameState == 9) {
               uiSprites[1].paintFrame(GameView.graphics, 2, GameView.screenWidth() >> 1, y, 0);
            } else {
               uiSprites[1].paintFrame(GameView.graphics, 0, GameView.screenWidth() >> 1, y, 0);
            }

            if((menuItems[index] & 0x80000000) == 0x80000000) {
               sprites[77].setPalette(0);
            } else if(row + listTop == listCursor) {
               sprites[77].setPalette(0);
               if((menuItems[index] & 0x40000000) == 0x40000000) {
                  sprites[77].setPalette(1);
                  uiSprites[1].paintFrame(GameView.graphics, 1, GameView.screenWidth() >> 1, y, 0);
               } else if(gameState == 9) {
                  uiSprites[1].paintFrame(GameView.graphics, 3, GameView.screenWidth() >> 1, y, 0);
               } else {
                  uiSprites[1].paintFrame(GameView.graphics, 1, GameView.screenWidth() >> 1, y, 0);
               }
            } else {
               sprites[77].setPalette(0);
               if((menuItems[index] & 0x40000000) == 0x40000000) {
                  sprites[77].setPalette(1);
               }
            }

            if((menuItems[index] & 0x40000000) == 0x40000000) {
               igpRedraw = Ui.paintIcon(GameView.graphics, images[2], 128, y - 3, 24);
            }

            if(gameState == 8) {
               if((menuItems[index] & 0x80000000) == 0x80000000) {
                  sprites[75].paintFrame(GameView.graphics, 2, (GameView.screenWidth() >> 1) + 50, y, 0);
               } else {
                  int medalFrame = -1;
                  if((getMedal(world, stage, index) & 0x80000000) == 0x80000000) {
                     medalFrame = 3;
                  } else if((getMedal(world, stage, index) & 0x40000000) == 0x40000000) {
                     medalFrame = 4;
                  } else if((getMedal(world, stage, index) & 0x20000000) == 0x20000000) {
                     medalFrame = 5;
                  }

                  if(medalFrame > -1) {
                     sprites[75].paintFrame(GameView.graphics, medalFrame, GameView.screenWidth() >> 1, y, 0);
                  }
               }

               sprites[77].drawString(GameView.graphics, getText(47).toUpperCase() + "  " + (index + 1), GameView.screenWidth() >> 1, y, 3);
            } else if(gameState == 7) {
               if((menuItems[index] & 0x80000000) == 0x80000000) {
                  sprites[75].paintFrame(GameView.graphics, 2, (GameView.screenWidth() >> 1) - 60, y, 0);
               }

               sprites[77].drawString(GameView.graphics, label.toUpperCase(), GameView.screenWidth() >> 1, y, 3);
            } else if((menuItems[index] & 0xfffffff) == 30) {
               sprites[77].drawString(GameView.graphics, label.toUpperCase(), gameState == 12 ? 49 : 39, y, 3);
               if(soundEnabled) {
                  sprites[77].drawString(GameView.graphics, getText(35).toUpperCase(), 94, y, 3);
               } else {
                  sprites[77].drawString(GameView.graphics, getText(36).toUpperCase(), 94, y, 3);
               }
            } else if((menuItems[index] & 0xfffffff) == 118) {
               sprites[77].drawString(GameView.graphics, label.toUpperCase(), 39, y, 3);
               if(!chargeControl) {
                  sprites[77].drawString(GameView.graphics, getText(119).toUpperCase(), 94, y, 3);
               } else {
                  sprites[77].drawString(GameView.graphics, getText(120).toUpperCase(), 94, y, 3);
               }
            } else if((menuItems[index] & 0xfffffff) == 66) {
               // The IGP entry scrolls as a ticker. Its row y is kept for the per-frame repaint in
               // stateMainMenu.
               if(!tickerActive) {
                  startTicker(label.toUpperCase(), 2, 77);
               }

               igpItemY = y;
               paintTickerAt(28, y, sprites[77].lineHeight);
            } else {
               sprites[77].drawString(GameView.graphics, label.toUpperCase(), GameView.screenWidth() >> 1, y, 3);
            }
         }

         y += 17;
      }

      y -= 17;
      uiSprites[1].paintFrame(GameView.graphics, 9, GameView.screenWidth() >> 1, y + 10, 0);
   }

   /**
    * Draws the ticker inside a clip tickerWidth wide at x, moving it left by tickerSpeed per
    * paint; at tickerLength it restarts from the right edge. The clip is reset to the full screen
    * afterwards.
    */
   private static void paintTickerAt(int x, int y, int lineHeight) {
      GameView.graphics.setClip(x, y - 7, tickerWidth, lineHeight + 5);
      if(tickerOffset < tickerLength) {
         tickerOffset += tickerSpeed;
         sprites[77].setPalette(1);
         sprites[77].drawString(GameView.graphics, tickerText, x + tickerWidth - tickerOffset, y, 6);
      } else {
         tickerOffset = 0;
      }

      GameView.graphics.setClip(0, 0, GameView.screenWidth(), GameView.screenHeight());
   }

   /**
    * Prepares a message box, wrapped to 106 pixels. The caller shows it through pendingAction 2 or
    * by setting dialogActive.
    */
   private static void showMessage(String message) {
      dialogType = 0;
      dialogTextId = -1;
      dialogText = message;
      text = sprites[77].wrap(dialogText, 106);
      sprites[77].measure(text);
      redraw = true;
   }

   /**
    * Prepares a two-choice question that starts on choice. A cancellable one also closes on key 19
    * with choice 2.
    */
   private static void showQuestion(int textId, int choice, boolean cancellable) {
      dialogType = 1;
      dialogCancellable = cancellable;
      dialogTextId = textId;
      dialogText = getText(textId);
      dialogChoice = choice;
      text = sprites[77].wrap(dialogText, 106);
      sprites[77].measure(text);
      redraw = true;
   }

   private static void updateDialog() {
      int key = GameView.getKeyPressed();
      // Any vertical key toggles between choice 0 and 1. Dialog 29, the sound question, plays no
      // click.
      if(dialogType == 1 && (key == 2 || key == 14 || key == 1 || key == 8)) {
         if(dialogTextId != 29) {
            playSound(17, 2);
         }

         dialogChoice = (dialogChoice + 1) % 2;
         redraw = true;
      }

      // Confirm closes the dialog and queues action 3, so updateSlideAnim starts the reopening
      // slide of the screen underneath.
      if(key == 18 || key == 5 || key == 11) {
         if(dialogTextId != 29) {
            playSound(17, 2);
         }

         pendingAction = 3;
         dialogConfirmed = true;
         dialogActive = false;
      }

      if(dialogType == 1 && dialogCancellable && key == 19) {
         dialogConfirmed = true;
         pendingAction = 3;
         dialogChoice = 2;
      }

      updateSlideAnim(true);
   }

   /**
    * Draws the open dialog, first applying a choice that onRefresh left pending.
    */
   private static void paintDialog() {
      if(pendingDialogChoice > -1) {
         dialogChoice = pendingDialogChoice;
         pendingDialogChoice = -1;
      }

      sprites[77].setPalette(0);
      if(dialogType == 0) {
         GameView.setColor(0);
         GameView.fillRect(1, 30, 126, 100);
         GameView.setColor(0xEAC99C);
         GameView.fillRect(4, 33, 120, 94);
         sprites[77].drawWrapped(GameView.graphics, text, GameView.screenWidth() >> 1, 80, 3);
         return;
      }

      if(dialogType == 1) {
         GameView.setColor(0);
         GameView.fillRect(1, 28, 126, 35);
         GameView.setColor(0xEAC99C);
         GameView.fillRect(4, 31, 120, 29);
         sprites[77].drawWrapped(GameView.graphics, text, GameView.screenWidth() >> 1, 45, 3);
         // Frame 4 marks the selected row: the upper row (text 6) for choice 0, or the lower row
         // (text 7) for choice 1, the answer handlers act on.
         if(dialogChoice != 0) {
            GameView.setColor(0xFF0000);
            uiSprites[1].paintFrame(GameView.graphics, 5, GameView.screenWidth() >> 1, 79, 0);
            uiSprites[1].paintFrame(GameView.graphics, 4, GameView.screenWidth() >> 1, 104, 0);
         } else {
            GameView.setColor(0xFF0000);
            uiSprites[1].paintFrame(GameView.graphics, 4, GameView.screenWidth() >> 1, 79, 0);
            uiSprites[1].paintFrame(GameView.graphics, 5, GameView.screenWidth() >> 1, 104, 0);
         }

         sprites[77].drawString(GameView.graphics, getText(6), GameView.screenWidth() >> 1, 79, 3);
         sprites[77].drawString(GameView.graphics, getText(7), GameView.screenWidth() >> 1, 104, 3);
      }
   }

   /**
    * Swaps in the dialog softkeys just for this paint, then restores the state's own. The restore
    * passes right before left, matching setSoftkeys.
    */
   private static void paintDialogSoftkeys() {
      int savedLeft = leftSoftkey;
      int savedRight = rightSoftkey;
      boolean savedFlag = softkeyFlag;
      if(dialogType == 1) {
         if(dialogCancellable) {
            setSoftkeys(2, 0, true);
         } else {
            setSoftkeys(-1, 0, true);
         }
      } else {
         setSoftkeys(-1, 1, true);
      }

      paintSoftkeys();
      setSoftkeys(savedRight, savedLeft, savedFlag);
   }

   private static void drawText(int spriteId, int palette, String value, int x, int y, int anchor) {
      sprites[spriteId].setPalette(palette);
      sprites[spriteId].drawString(GameView.graphics, value, x, y, anchor);
   }

   /**
    * Starts a new profile: every level is locked except world 0 level 0, the counters and the
    * achievement and tutorial flags are cleared, charge control is turned on, and the result is
    * saved.
    */
   private static void resetProgress() {
      progressFlag = 0;
      levelGrid = new int[108];
      int worldId = 0;
      int stageId = 0;
      int levelId = 0;

      // Walks the 16 levels of the single stage per world; stageId wraps at 1 into the next world,
      // and the loop ends after world 5.
      while(worldId < 6) {
         if(worldId != 0 || stageId != 0 || levelId != 0) {
            addLevelFlags(worldId, stageId, levelId, 0x10000000);
         }

         if(++levelId == 16) {
            levelId = 0;
            stageId++;
         }

         if(stageId == 1) {
            stageId = 0;
            worldId++;
         }
      }

      unlockedWorlds = 0;
      mapAnimPos = 0;
      mapAnimTarget = 0;
      achievements = null;
      achievements = new int[18];
      tutorialSeen = null;
      tutorialSeen = new int[tutorialTexts.length];
      totalScore = 0;
      chargeControl = true;
      saveProgress();
   }

   private static void unlockLevel(int worldId, int stageId, int levelId) {
      clearLevelFlags(worldId, stageId, levelId, 0x10000000);
      saveProgress();
   }

   /**
    * Records the finished level in the last* fields and steps to the next one (16 per world, one
    * stage), unlocking it if it is locked with no medal. Past world 5 it stays on world 5 level 15
    * and sets gameCompleted.
    */
   private static void advanceLevel() {
      gameCompleted = false;
      lastLevel = level;
      lastStage = stage;
      lastWorld = world;
      level++;
      if(level > 15) {
         level = 0;
         stage++;
      }

      if(stage >= 1) {
         stage = 0;
         world++;
      }

      if(world < 6) {
         if((getLevelFlags(world, stage, level) & ~0xffffff) == 0x10000000) {
            unlockLevel(world, stage, level);
         }
      } else {
         world = 5;
         stage = 0;
         level = 15;
         gameCompleted = true;
      }
   }

   /**
    * Layout of the 474-byte record: 0 format 1, 1 saveFlags, 2 progressFlag, 3 sound, 4 volume, 6
    * control mode, 8 level, 9..16 tutorialSeen, 17..20 totalScore low byte first, 21..38
    * achievements, 39 stage, 40 world, 41 unlockedWorlds, and 42..473 the 108 levelGrid ints high
    * byte first (42 + 108 * 4 = 474).
    */
   private static void saveProgress() {
      byte[] data = new byte[474];
      data[0] = 1;
      data[1] = (byte)saveFlags;
      data[2] = (byte)progressFlag;
      data[3] = (byte)(soundEnabled ? 1 : 0);
      data[4] = (byte)Scene.volume;
      data[6] = (byte)(chargeControl ? 1 : 0);
      data[17] = (byte)(totalScore & 255);
      data[18] = (byte)(totalScore >> 8 & 255);
      data[19] = (byte)(totalScore >> 16 & 255);
      data[20] = (byte)(totalScore >> 24 & 255);

      for(int i = 0; i < 18; ++i) {
         data[21 + i] = (byte)achievements[i];
      }

      data[8] = (byte)level;
      data[39] = (byte)stage;
      data[40] = (byte)world;
      data[41] = (byte)unlockedWorlds;

      for(int i = 0; i < tutorialSeen.length; ++i) {
         data[9 + i] = (byte)tutorialSeen[i];
      }

      for(int i = 0; i < 108; ++i) {
         data[42 + 4 * i] = (byte)(levelGrid[i] >>> 24);
         data[42 + 4 * i + 1] = (byte)(levelGrid[i] >>> 16);
         data[42 + 4 * i + 2] = (byte)(levelGrid[i] >>> 8);
         data[42 + 4 * i + 3] = (byte)(levelGrid[i] & 255);
      }

      GameView.saveRecord("PiRats_v041", data);
   }

   /**
    * Accepts the record only if it exists, holds at least 474 bytes and has format byte 1;
    * otherwise it starts a new profile. Single bytes come back signed. A volume the mixer rejects
    * is ignored.
    */
   private static void loadProgress() {
      byte[] data;
      if((data = GameView.loadRecord("PiRats_v041")) != null && data.length >= 474 && data[0] == 1) {
         saveFlags = data[1];
         progressFlag = data[2];
         soundEnabled = data[3] == 1;
         chargeControl = data[6] == 1;
         level = data[8];
         stage = data[39];
         world = data[40];
         unlockedWorlds = data[41];
         if(tutorialSeen == null) {
            tutorialSeen = new int[tutorialTexts.length];
         }

         for(int i = 0; i < tutorialSeen.length; ++i) {
            tutorialSeen[i] = data[9 + i];
         }

         if(levelGrid == null) {
            levelGrid = new int[108];
         }

         for(int i = 0; i < 108; ++i) {
            levelGrid[i] = (data[42 + 4 * i] & 255) << 24 | (data[42 + 4 * i + 1] & 255) << 16 | (data[42 + 4 * i + 2] & 255) << 8 | data[42 + 4 * i + 3] & 255;
         }

         totalScore = data[17] & 255 | (data[18] & 255) << 8 | (data[19] & 255) << 16 | (data[20] & 255) << 24;

         for(int i = 0; i < 18; ++i) {
            achievements[i] = data[21 + i];
         }

         try {
            Scene.setVolume(data[4]);
            return;
         } catch (Exception e) {
            return;
         }
      }

      resetProgress();
   }

   /**
    * resetProgress already saves once; this saves the fresh profile a second time.
    */
   private static void clearProgress() {
      resetProgress();
      saveProgress();
   }

   private static void resetScore() {
      score = 0;
   }

   public static void addBonus(int amount) {
      addScoreValue(amount);
   }

   public static void addScoreValue(int amount) {
      score += amount;
   }

   /**
    * HUD: the sheet frame at 68, the score anchored at x 123 and the level title at x 5, all on
    * row 10.
    */
   private static void paintHud() {
      sprites[77].setPalette(0);
      sprites[77].measure("00000");
      sprites[75].paintFrame(GameView.graphics, 0, 68, 10, 0);
      sprites[77].drawString(GameView.graphics, "" + score, 123, 10, 10);
      sprites[77].drawString(GameView.graphics, "" + levelTitle, 5, 10, 6);
   }

   /**
    * Argument order is right first, then left.
    */
   private static void setSoftkeys(int right, int left, boolean flag) {
      leftSoftkey = left;
      rightSoftkey = right;
      softkeyFlag = flag;
   }

   private static void paintSoftkeys() {
      if(sprites != null && sprites[77] != null) {
         sprites[77].setPalette(0);
         if(leftSoftkey != -1) {
            if(leftSoftkey == -2) {
               GameView.setColor(0xFFFFFF);
               if(uiSprites[1] != null) {
                  uiSprites[1].paintFrame(GameView.graphics, 7, 8, GameView.screenHeight() - 3, 0);
               }
            } else {
               sprites[77].drawString(GameView.graphics, getText(leftSoftkey), 1, GameView.screenHeight() - 1, 36);
            }
         }

         if(rightSoftkey != -1) {
            if(rightSoftkey == -2) {
               if(uiSprites[1] != null) {
                  uiSprites[1].paintFrame(GameView.graphics, 7, GameView.screenWidth() - 8, GameView.screenHeight() - 3, 0);
               }
            } else {
               sprites[77].drawString(GameView.graphics, getText(rightSoftkey), GameView.screenWidth() - 1, GameView.screenHeight() - 1, 40);
            }
         }
      }
   }

   /**
    * Sound 14 also makes updateStateMachine skip Scene.updateSound for its next 3 updates.
    */
   public static void playSound(int soundId, int priority) {
      if(soundId == 14) {
         soundCooldown = 3;
      }

      playSoundInternal(soundId, false, priority);
   }

   private static void playSoundInternal(int soundId, boolean loop, int priority) {
      playSoundCore(soundId, loop, priority);
   }

   private static void playSoundQueued(int soundId, boolean loop, int priority) {
      playSoundCore(soundId, loop, priority);
   }

   /**
    * Every play uses channel 0. The repeat argument is 0 when looping and 1 otherwise.
    */
   private static void playSoundCore(int soundId, boolean loop, int priority) {
      if(soundEnabled) {
         Scene.playSound(0, soundId, loop ? 0 : 1, 100, priority);
      }
   }

   /**
    * Stops channel 0 only when Scene.getChannelSound(0) reports 10 or less, so effects with higher
    * ids such as 15, 16, 17 and 18 are not cut.
    */
   private static void stopMusic() {
      if(soundEnabled && Scene.getChannelSound(0) <= 10) {
         Scene.stopChannel(0);
      }
   }

   private static void initSoundRequests() {
      soundRequests = new byte[19];
   }

   /**
    * Handles queued sound requests in slot order until one reports it needs another update.
    * Returns true while requests remain, so load step 141 repeats.
    */
   private static boolean processSoundRequests() {
      int request;
      boolean stop;
      for(boolean finished = (request = nextSoundRequest(0)) == -1; !finished; finished = stop || request == -1) {
         stop = !processSoundRequest(request);
         request = nextSoundRequest(request + 1);
      }

      return request >= 0;
   }

   /**
    * A load returns false, so a batch loads one sound per update. Empty, already-satisfied and
    * unload requests return true and let the batch continue.
    */
   private static boolean processSoundRequest(int soundId) {
      boolean pending = false;
      if(soundRequests[soundId] == 0) {
         return true;
      }

      if((soundRequests[soundId] & 5) != 0) {
         if(Scene.isSoundLoaded(soundId)) {
            return true;
         }

         try {
            Scene.loadSound("/3", soundId);
            soundRequests[soundId] &= ~1;
         } catch (Exception e) {
            e.printStackTrace();
         }

         pending = false;
      } else if((soundRequests[soundId] & 10) != 0) {
         if(!Scene.isSoundLoaded(soundId)) {
            return true;
         }

         try {
            Scene.unloadSound(soundId);
         } catch (Exception e) {
            e.printStackTrace();
         }

         pending = true;
      }

      return pending;
   }

   private static void requestSound(int soundId) {
      setSoundRequest(soundId, 0);
   }

   /**
    * request 0 loads, skipped when already loaded. Requests 1 and 3 unload: when the sound is not
    * loaded they only cancel a pending load. request 1 is also dropped for a loaded sound already
    * flagged 4.
    */
   private static void setSoundRequest(int soundId, int request) {
      switch(request) {
      case 0:
         if(Scene.isSoundLoaded(soundId)) {
            return;
         }
         break;
      case 1:
         if(Scene.isSoundLoaded(soundId) && (soundRequests[soundId] & 4) == 4) {
            return;
         }

         if(!Scene.isSoundLoaded(soundId)) {
            if((soundRequests[soundId] & 5) != 0) {
               soundRequests[soundId] = 0;
            }
            return;
         }
         break;
      case 3:
         if(!Scene.isSoundLoaded(soundId)) {
            if((soundRequests[soundId] & 5) != 0) {
               soundRequests[soundId] = 0;
            }
            return;
         }
         break;
      default:
         break;
      }

      soundRequests[soundId] = (byte)(1 << request);
   }

   private static int nextSoundRequest(int start) {
      for(int i = start; i < 19; ++i) {
         if(soundRequests[i] != 0) {
            return i;
         }
      }

      return -1;
   }

   private static int countSoundRequests() {
      int count = 0;

      for(int i = 0; i < 19; ++i) {
         if((soundRequests[i] & 1) != 0) {
            count++;
         }
      }

      return count;
   }

   /**
    * 79 sprite slots. spriteFlags bits: 1 load, 2 release, 4 reload after a release, 8 build
    * cache, 16 finalize, 32 keep data, 64 skipped by releaseNonSystemSprites, 128 force finalize.
    * spritePalettes is the palette mask, with 65535 meaning all. mmapCache rows 0..13 belong to
    * sprites 7..20.
    */
   private static void initSpriteRequests() {
      spriteFlags = new byte[79];
      spritePalettes = new short[79];
      mmapRequests = new short[79];
      mmapCache = new int[14][4][][];
   }

   /**
    * Same pattern as processSoundRequests, over the sprite request table.
    */
   private static boolean processSpriteRequests() {
      int request;
      boolean stop;
      for(boolean finished = (request = nextSpriteRequest(0)) == -1; !finished; finished = stop || request == -1) {
         stop = !processSpriteRequest(request);
         request = nextSpriteRequest(request + 1);
      }

      return request >= 0;
   }

   /**
    * Executes every queued sprite request now. It searches again from the same index, which still
    * moves on because processSpriteRequest clears that slot's flags.
    */
   private static void flushSpriteRequests() {
      for(int request = nextSpriteRequest(0); request != -1; request = nextSpriteRequest(request)) {
         processSpriteRequest(request);
      }
   }

   /**
    * Executes one slot's request. A release (bit 2) frees the sprite, or only the palettes in its
    * mask, and drops tile mmap caches. A load (bit 1) builds the sprite if the slot is empty. Bit
    * 4 rebuilds it when a requested mmap palette is not cached. Returns true after a release or
    * rebuild and false after a plain load, which limits a batch to one load per update.
    */
   private static boolean processSpriteRequest(int spriteId) {
      boolean done = false;
      if((spriteFlags[spriteId] & 2) != 0) {
         if((spritePalettes[spriteId] & 65535) == 65535) {
            sprites[spriteId].release();
            sprites[spriteId] = null;
            spriteFlags[spriteId] = 0;
         } else {
            int loaded = getLoadedPalettes(spriteId);

            for(int palette = 0; palette < 16; ++palette) {
               if((loaded & spritePalettes[spriteId] & 1 << palette) != 0) {
                  sprites[spriteId].releasePalette(palette, -1);
               }
            }

            spriteFlags[spriteId] &= ~2;
         }

         if(spriteId > 6 && spriteId < 21) {
            for(int palette = 0; palette < 4; ++palette) {
               mmapCache[spriteId - 6 - 1][palette] = null;
            }
         }

         done = true;
      }

      if((spriteFlags[spriteId] & 1) != 0) {
         if(sprites[spriteId] == null) {
            boolean buildCache = (spriteFlags[spriteId] & 8) != 0;
            boolean finalize = (spriteFlags[spriteId] & 16) != 0;
            boolean keepData = (spriteFlags[spriteId] & 32) != 0;
            boolean forceFinalize = (spriteFlags[spriteId] & 128) != 0;
            sprites[spriteId] = loadSprite(spriteId, spritePalettes[spriteId], 0, 0, buildCache, finalize, keepData, forceFinalize);
         }

         spriteFlags[spriteId] &= ~7;
         spritePalettes[spriteId] = 0;
      }

      if((spriteFlags[spriteId] & 4) != 0) {
         done = true;
         if(mmapRequests[spriteId] != 0) {
            boolean reload = false;

            for(int palette = 0; palette < 4; ++palette) {
               if((mmapRequests[spriteId] & (1 << palette)) == 0) {
                  mmapCache[spriteId - 6 - 1][palette] = null;
               } else if((mmapRequests[spriteId] & (1 << palette)) != 0 && mmapCache[spriteId - 6 - 1][palette] == null) {
                  reload = true;
               } else {
                  mmapRequests[spriteId] &= ~(1 << palette);
               }
            }

            if(reload) {
               boolean buildCache = (spriteFlags[spriteId] & 8) != 0;
               boolean finalize = (spriteFlags[spriteId] & 16) != 0;
               boolean keepData = (spriteFlags[spriteId] & 32) != 0;
               boolean forceFinalize = (spriteFlags[spriteId] & 128) != 0;
               sprites[spriteId].release();
               sprites[spriteId] = null;
               sprites[spriteId] = loadSprite(spriteId, spritePalettes[spriteId], 0, 0, buildCache, finalize, keepData, forceFinalize);
               done = false;
            }
         }

         spriteFlags[spriteId] &= ~7;
         spritePalettes[spriteId] = 0;
      }

      // Flags and palette mask are cleared whatever happened, so each request runs once.
      spriteFlags[spriteId] = 0;
      spritePalettes[spriteId] = 0;
      return done;
   }

   /**
    * Queues a full release for every slot 0..75 without flag 64. Slots 76..78 (splash and fonts)
    * lie outside the loop.
    */
   private static void releaseNonSystemSprites() {
      for(int i = 0; i < 76; ++i) {
         if((spriteFlags[i] & 64) == 0) {
            setSpriteRequest(i, 65535, 1, 0);
         }
      }
   }

   private static void requestSpriteLoad(int spriteId, int palettes, int flags) {
      setSpriteRequest(spriteId, palettes, 0, flags);
   }

   /**
    * request 0 loads: if a release or rebuild is pending, it becomes a rebuild with the new flags;
    * it is skipped when the sprite is loaded with all requested palettes and flags. request 1
    * releases: it cancels a pending load and does nothing for an empty slot.
    */
   private static void setSpriteRequest(int spriteId, int palettes, int request, int flags) {
      if(request == 0) {
         boolean newPalettes = (~getLoadedPalettes(spriteId) & palettes) != 0;
         boolean newFlags = (~(spriteFlags[spriteId] & ~7) & flags) != 0;
         if((spriteFlags[spriteId] & 2) != 0 || (spriteFlags[spriteId] & 4) != 0) {
            spriteFlags[spriteId] = (byte)(4 | flags);
            spritePalettes[spriteId] = (short)palettes;
            return;
         }

         if(sprites[spriteId] != null && !newPalettes && !newFlags) {
            return;
         }

         spriteFlags[spriteId] = (byte)(1 << request | flags);
         spritePalettes[spriteId] = (short)palettes;
      } else if(request == 1) {
         if((spriteFlags[spriteId] & 1) != 0) {
            spriteFlags[spriteId] = 0;
         }

         if(sprites[spriteId] == null) {
            return;
         }

         spriteFlags[spriteId] = (byte)(1 << request | flags);
         spritePalettes[spriteId] = (short)palettes;
      }
   }

   private static int nextSpriteRequest(int start) {
      for(int i = start; i < 79; ++i) {
         if((spriteFlags[i] & 7) != 0) {
            return i;
         }
      }

      return -1;
   }

   private static int countPendingSprites() {
      int count = 0;

      for(int i = 0; i < 79; ++i) {
         if((spriteFlags[i] & 7) != 0) {
            count++;
         }
      }

      return count;
   }

   /**
    * Bit mask of palettes 0..15 that a loaded sprite has; with the keep-data flag 32, a cached
    * palette also counts. An empty slot gives 0, so every requested palette counts as new.
    */
   private static int getLoadedPalettes(int spriteId) {
      if(sprites[spriteId] == null) {
         return 0;
      }

      int loaded = 0;

      for(int palette = 0; palette < 16; ++palette) {
         if(sprites[spriteId].hasPalette(palette) || (spriteFlags[spriteId] & 32) != 0 && sprites[spriteId].hasCachedPalette(palette)) {
            loaded |= 1 << palette;
         }
      }

      return loaded;
   }

   /**
    * For each requested palette not yet cached, loads the mmap data from pack entry palette and
    * keeps both parts in mmapCache. The request mask is cleared afterwards.
    */
   private static void loadMmap(int spriteId) {
      for(int palette = 0; palette < 4; ++palette) {
         if((mmapRequests[spriteId] & 1 << palette) != 0 && mmapCache[spriteId - 7][palette] == null) {
            sprites[spriteId].loadMmap(palette, GameView.readPackEntry(palette));
            sprites[spriteId].activePalette = palette;
            mmapCache[spriteId - 7][palette] = new int[2][];

            for(int part = 0; part < 2; ++part) {
               mmapCache[spriteId - 7][palette][part] = sprites[spriteId].getMmap(part, 0);
            }
         }
      }

      mmapRequests[spriteId] = 0;
   }

   /**
    * Starts in state 1 with gameStateEntered set, so the first update sends it message 0.
    */
   private static void initStateMachine() {
      gameState = 1;
      previousGameState = -1;
      pendingGameState = -1;
      gameStateChanging = false;
      gameStateEntered = true;
      stateFrames = 0;
      stateTime = 0;
   }

   /**
    * Deferred: the change happens at the start of the next updateStateMachine, after the old state
    * receives message 3. A second call before then replaces the target.
    */
   private static void setGameState(int newState) {
      pendingGameState = newState;
      gameStateChanging = true;
   }

   /**
    * Sends message 0 enter, 1 update, 2 paint, 3 exit, 4 shown or 5 hidden to the current state's
    * handler. Exceptions are printed and absorbed, so a failing handler loses only the rest of
    * that message.
    */
   private void dispatch(int message) {
      try {
         switch(gameState) {
         case 1:
            stateInit(message);
            return;
         case 2:
            stateSplash(message);
            return;
         case 3:
            stateSoundPrompt(message);
            return;
         case 4:
            stateLoading(message);
            return;
         case 5:
            stateTitle(message);
            return;
         case 6:
            stateMainMenu(message);
            return;
         case 7:
            stateWorldMap(message);
            return;
         case 8:
            stateLevelSelect(message);
            return;
         case 9:
            stateOptions(message);
            return;
         case 12:
            statePauseMenu(message);
            return;
         case 15:
            stateGameplay(message);
            return;
         case 16:
            stateCredits(message);
            return;
         case 20:
            stateHelp(message);
            return;
         case 21:
            stateAchievements(message);
            return;
         case 22:
            stateIgp(message);
            return;
         default:
            new StringBuffer().append("State [").append(gameState).append("] is undefined. Message sent was: ").append(message);
            break;
         }
      } catch (Exception e) {
         new StringBuffer().append("Exception from StateMachine messageID[").append(message).append("] and stateID[").append(gameState).append("]");
         e.printStackTrace();
      }
   }

   /**
    * One update: apply a pending state change, run enter on the update the state becomes current,
    * then update. While a dialog is open it takes the input. On the update it closes, keys are
    * cleared and the state gets message 1 to read the answer. Handlers call this directly to
    * switch within the same update.
    */
   private void updateStateMachine() throws Exception {
      if(gameStateChanging) {
         dispatch(3);
         gameStateChanging = false;
         gameStateEntered = true;
         previousGameState = gameState;
         gameState = pendingGameState;
         pendingGameState = -1;
      }

      if(gameStateEntered) {
         gameStateEntered = false;
         stateFrames = 0;
         stateTime = 0;
         dispatch(0);
      } else {
         stateFrames++;
         stateTime += GameView.frameTime;
      }

      if(dialogActive) {
         updateDialog();
         if(!dialogActive) {
            GameView.clearKeys();
            dispatch(1);
         }
      } else {
         dispatch(1);
      }

      // While the cooldown from sound 14 runs, the sound engine is not updated.
      if(soundCooldown > 0) {
         soundCooldown--;
         return;
      }

      Scene.updateSound();
   }

   /**
    * With a dialog open, the state's screen is repainted under it only when redraw is set or the
    * display was interrupted. Otherwise the state paints every frame and decides for itself what
    * to redraw.
    */
   private void paintStateMachine() throws Exception {
      if(dialogActive) {
         if(redraw || GameView.wasInterrupted) {
            dispatch(2);
            paintDialog();
            paintDialogSoftkeys();
            redraw = false;
         }
      } else {
         dispatch(2);
         paintSoftkeys();
      }
   }

   private static String getText(int textId) {
      return GameView.getString(textId);
   }

   /**
    * Empties the queue and marks the shown topic as done, so phase 1 finds nothing to show unless
    * scanLevel queues topics.
    */
   private static void resetTutorial() {
      for(int i = 0; i < tutorialQueue.length; ++i) {
         tutorialQueue[i] = -1;
      }

      tutorialIndex = -1;
      tutorialCount = 0;
      tutorialDone = true;
   }

   /**
    * Skips topics already seen. Otherwise the topic goes into the first free slot, unless it is
    * already queued in an earlier slot.
    */
   private static void queueTutorial(int topic) {
      if(tutorialSeen[topic] == 1) {
         return;
      }

      for(int i = 0; i < tutorialQueue.length; ++i) {
         if(tutorialQueue[i] == -1) {
            tutorialQueue[i] = topic;
            tutorialCount++;
            return;
         }

         if(tutorialQueue[i] == topic) {
            return;
         }
      }
   }

   /**
    * Draws the current topic panel over the level. Coming back from pause, the shared text holds
    * other content, so the topic is reopened during the first two updates.
    */
   private static void paintTutorial() {
      if(tutorialEnabled && tutorialIndex > -1 && gameState == 15) {
         GameView.setColor(0);
         GameView.fillRect(0, 10, GameView.screenWidth(), GameView.screenHeight() - 20);
         GameView.setColor(0x00D0F8);
         GameView.fillRect(5, 15, GameView.screenWidth() - 10, GameView.screenHeight() - 30);
         if(previousGameState == 12 && stateFrames <= 2) {
            openTutorialTopic(tutorialQueue[tutorialIndex]);
         }

         sprites[77].setPalette(0);
         sprites[77].drawString(GameView.graphics, getText(tutorialTexts[tutorialQueue[tutorialIndex]][0]), GameView.screenWidth() >> 1, 25, 3);
         sprites[77].setPalette(0);
         GameView.graphics.setClip(0, 35, 128, 108);
         sprites[77].drawLines(GameView.graphics, text, textLines, GameView.screenWidth() >> 1, scrollY, 0, 19, 17);
         GameView.graphics.setClip(0, 0, GameView.screenWidth(), GameView.screenHeight());
         sprites[77].setPalette(1);
         if(tutorialQueue[tutorialIndex] > 1) {
            uiSprites[6].paintFrame(GameView.graphics, tutorialQueue[tutorialIndex] - 1, GameView.screenWidth() >> 1, 123, 0);
         }

         if((System.currentTimeMillis() & 512L) != 0L) {
            sprites[77].drawString(GameView.graphics, getText(39), GameView.screenWidth() >> 1, 154, 3);
         }
      }
   }

   /**
    * Topics 0 and 1 scroll: after a short delay, scrollY falls one pixel per update until past
    * -100 (topic 0) or -135 (topic 1), then restarts at 143. A fire press dismisses the shown
    * topic, marks it seen and saves, and the next queued topic opens. With tutorialDone starting
    * true and tutorialIndex at -1, the first update with topics queued opens queue entry 0.
    */
   private static void updateTutorial() {
      if(tutorialIndex >= 0 && (tutorialQueue[tutorialIndex] == 0 || tutorialQueue[tutorialIndex] == 1)) {
         if(scrollDelay >= 0) {
            scrollDelay--;
         } else if(scrollY >= (tutorialQueue[tutorialIndex] == 0 ? -100 : -135)) {
            scrollY--;
         } else {
            scrollY = 143;
         }
      }

      if(tutorialEnabled && tutorialCount > 0) {
         if((GameView.isKeyPressed(11) || GameView.isKeyPressed(5)) && !tutorialDone) {
            tutorialDone = true;
            tutorialSeen[tutorialQueue[tutorialIndex]] = 1;
            saveProgress();
         }

         if(tutorialIndex < tutorialCount - 1 && tutorialDone) {
            tutorialIndex++;
            openTutorialTopic(tutorialQueue[tutorialIndex]);
            tutorialDone = false;
         }
      }
   }

   /**
    * Sets the body text of the topic (second text id of its pair), split to the screen width minus
    * 10, and restarts the scroll.
    */
   private static void openTutorialTopic(int topic) {
      scrollY = 38;
      scrollDelay = 5;
      text = getText(tutorialTexts[topic][1]);
      textLines = sprites[77].splitLines(text, GameView.screenWidth() - 10, 0);
   }

   /**
    * With cheats on, entering skipCode ends the level by sending play to phase 4.
    */
   private static void checkSkipCode() {
      if(cheatsEnabled) {
         int key;
         if((key = GameView.getKeyPressed()) == skipCode[skipProgress]) {
            skipProgress++;
            if(skipProgress == skipCode.length) {
               setPhase(4);
               skipProgress = 0;
               return;
            }
         } else if(key != -1) {
            skipProgress = 0;
         }
      }
   }

   /**
    * Each key press is checked against all three sequences. The unlock and music sequences advance
    * only once cheatsEnabled is set.
    */
   private static void checkCheatCodes() {
      int key;
      if((key = GameView.getKeyPressed()) == cheatCode[cheatProgress]) {
         cheatProgress++;
         if(cheatProgress == cheatCode.length) {
            redraw = true;
            pendingAction = 2;
            showMessage("CHEAT!!");
            cheatsEnabled = true;
            cheatProgress = 0;
         }
      } else if(key != -1) {
         cheatProgress = 0;
      }

      if(key == unlockCode[unlockProgress] && cheatsEnabled) {
         unlockProgress++;
         if(unlockProgress == unlockCode.length) {
            for(int worldId = 0; worldId < 6; ++worldId) {
               for(int levelId = 0; levelId < 16; ++levelId) {
                  // A locked level's slot becomes 0x1000000: best score 0 and a flag byte without
                  // the lock or medal bits, so the level reads as open.
                  if((getLevelFlags(worldId, 0, levelId) & 0x10000000) == 0x10000000) {
                     levelGrid[gridIndex(worldId, 0, levelId)] = 0;
                     levelGrid[gridIndex(worldId, 0, levelId)] |= 0x1000000;
                  }
               }
            }

            redraw = true;
            pendingAction = 2;
            showMessage("all level unlock!!");
            unlockProgress = 0;
         }
      } else if(key != -1) {
         unlockProgress = 0;
      }

      if(key == musicCode[musicProgress] && cheatsEnabled) {
         musicProgress++;
         if(musicProgress == musicCode.length) {
            fixedMusic = !fixedMusic;
            redraw = true;
            pendingAction = 2;
            showMessage("cheat play music:" + fixedMusic);
            musicProgress = 0;
         }
      } else if(key != -1) {
         musicProgress = 0;
      }
   }

   /**
    * Allocates the sprite, image and request tables before any other state runs, then moves to the
    * splash on the first update.
    */
   private static void stateInit(int message) throws Exception {
      if(message == 0) {
         GameView.setEncoding("UTF-8");
         images = new Image[3];
         sprites = new SpriteSet[79];
         initSpriteRequests();
         initSoundRequests();
         resetTutorial();
         soundEnabled = false;
         hidden = false;
         saveFlags = 0;
      }

      if(message == 1) {
         setGameState(2);
      }

      if(message == 4) {
         hidden = false;
      }

      if(message == 5) {
         hidden = true;
      }
   }

   /**
    * Shows the splash image from pack /4 for 3000 ms, then starts the boot load.
    */
   private static void stateSplash(int message) throws Exception {
      if(message == 0) {
         GameView.openPack("/4");
         sprites[76] = loadSprite(0, 1, true, true);
         GameView.closePack();
         redraw = true;
      }

      if(message == 1 && stateTime > 3000) {
         loadSteps = bootSteps;
         setGameState(4);
      }

      if(message == 2 && (redraw || GameView.wasInterrupted)) {
         GameView.setColor(0xFF000000);
         GameView.fillRect(0, 0, GameView.screenWidth(), GameView.screenHeight());
         sprites[76].paintFrame(GameView.graphics, 0, GameView.screenWidth() >> 1, GameView.screenHeight() >> 1, 0);
         redraw = false;
      }
   }

   private static void stateLoading(int message) throws Exception {
      if(message == 0) {
         setSoftkeys(-1, -1, false);
         startLoading();
         // Level loads show the level title and a random tip, from text ids given by
         // GameView.random(142, 151).
         if(loadSteps == firstLevelSteps || loadSteps == levelSteps) {
            levelTitle = getText(105 + world) + "  " + (level + 1);
            loadingTitle = levelTitle;
            text = getText(GameView.random(142, 151));
            textLines = sprites[77].splitLines(text, GameView.screenWidth() - 20, 0);
         }

         stopMusic();
         redraw = true;
      }

      // After boot the splash sprite is dropped. Going to the main menu or level select starts
      // title music.
      if(message == 3) {
         if(loadSteps == bootSteps) {
            sprites[76] = null;
         }

         loadSteps = noLoadSteps;
         if(pendingGameState == 6 || pendingGameState == 8) {
            playSoundQueued(0, false, 1);
         }
      }

      if(message == 1) {
         updateLoading();
         finishLoading();
      }

      if(message == 2) {
         GameView.setClip(0, 0, GameView.screenWidth(), GameView.screenHeight());
         if(loadSteps != bootSteps && loadSteps != noLoadSteps) {
            GameView.setColor(0);
            GameView.fillRect(0, 0, GameView.screenWidth(), GameView.screenHeight());
            if(loadSteps == menuSteps) {
               uiSprites[0].paintFrame(GameView.graphics, 0, 0, 0, 0);
               uiSprites[2].paintFrame(GameView.graphics, 0, GameView.screenWidth() / 2, 70, 0);
            } else if(loadSteps == firstLevelSteps || loadSteps == levelSteps) {
               paintBackdrop();
               drawText(77, 0, loadingTitle, GameView.screenWidth() >> 1, 10, 3);
            }

            uiSprites[3].paintFrame(GameView.graphics, 0, GameView.screenWidth() / 2, 147, 0);
            if(loadSteps == firstLevelSteps || loadSteps == levelSteps) {
               sprites[77].drawLines(GameView.graphics, text, textLines, GameView.screenWidth() >> 1, GameView.screenHeight() >> 1, 0, 10, 3);
            }
         } else {
            GameView.setColor(0);
            GameView.fillRect(0, 0, GameView.screenWidth(), GameView.screenHeight());
            if(loadSteps == bootSteps) {
               sprites[76].paintFrame(GameView.graphics, 0, GameView.screenWidth() >> 1, GameView.screenHeight() >> 1, 0);
            }

            GameView.setColor(0xFFFFFF);
            GameView.drawRect(18, 147, 92, 7);
         }

         // The bar is 92 pixels wide. Outside sub-steps it is 92 * (stepIndex + 1) / stepCount;
         // during one it grows toward the mark two steps ahead. In levelSteps (19 steps), step 140
         // at index 8 spans 92 * 9 / 19 = 43 to 92 * 10 / 19 = 48 pixels.
         int progress;
         if(subStepActive && subStepCount > 0) {
            int nextStep = stepIndex + 2 < stepCount ? stepIndex + 2 : stepCount;
            int start = 92 * (stepIndex + 1) / stepCount;
            int end = 92 * nextStep / stepCount;
            int perSubStep = GameView.fixedDiv(end - start, subStepCount);
            if((progress = 92 * (stepIndex + 1) / stepCount + GameView.fromFixed(perSubStep * (subStep + 1))) > end) {
               progress = end;
            }
         } else {
            progress = 92 * (stepIndex + 1) / stepCount;
         }

         if(progress > 92) {
            progress = 92;
         }

         GameView.setColor(0x900000);
         GameView.fillRect(19, 148, progress - 2, 6);
         redraw = false;
      }
   }

   /**
    * Fills blue, then draws a world-colored band over the middle half of the screen with thin
    * stripes at its edges; on a 160-pixel screen the band covers y 40..119. During loading the
    * color follows world, elsewhere lastWorld, because the result screens run after advanceLevel
    * has moved world ahead.
    */
   private static void paintBackdrop() {
      GameView.setColor(0x2173CF);
      int band = GameView.screenHeight() >> 2;
      GameView.fillRect(0, 0, GameView.screenWidth(), GameView.screenHeight());
      if(gameState == 4) {
         GameView.setColor(worldColors[world]);
      } else {
         GameView.setColor(worldColors[lastWorld]);
      }

      GameView.fillRect(0, band, GameView.screenWidth(), band * 2);
      GameView.fillRect(0, band - 3, GameView.screenWidth(), 2);
      GameView.fillRect(0, band - 7, GameView.screenWidth(), 2);
      GameView.fillRect(0, GameView.screenHeight() - band + 1, GameView.screenWidth(), 2);
      GameView.fillRect(0, GameView.screenHeight() - band + 5, GameView.screenWidth(), 2);
   }

   /**
    * Title screen: fire moves to the main menu. While the 512 ms clock bit is set, the screen is
    * redrawn every update so the prompt blinks.
    */
   private static void stateTitle(int message) throws Exception {
      if(message == 0) {
         setSoftkeys(-1, -1, false);
         transitionDir = 1;
         transitionTime = 0;
         playSoundQueued(0, false, 1);
         redraw = true;
      }

      if(message == 1) {
         int key;
         if((key = GameView.getKeyPressed()) == 5 || key == 11) {
            setGameState(6);
         }

         if((System.currentTimeMillis() & 512L) != 0L) {
            redraw = true;
         }
      }

      if(message == 2) {
         if(redraw) {
            uiSprites[0].paintFrame(GameView.graphics, 0, 0, 0, 0);
            uiSprites[2].paintFrame(GameView.graphics, 0, GameView.screenWidth() / 2, 70, 0);
            sprites[77].drawString(GameView.graphics, getText(44), GameView.screenWidth() >> 1, GameView.screenHeight() - 4, 33);
            redraw = false;
         }

         if((System.currentTimeMillis() & 512L) != 0L) {
            sprites[77].drawString(GameView.graphics, getText(39), GameView.screenWidth() >> 1, 140, 3);
         }
      }
   }

   /**
    * Main menu. Entries are compared on their low 28 bits. Confirmed dialogs 40 (exit) and 83
    * (erase progress and start over) are acted on only for choice 1.
    */
   private void stateMainMenu(int message) throws Exception {
      if(message == 0) {
         if(progressFlag > 0) {
            setMenuItems(0, continueMenu, 5);
         } else {
            setMenuItems(0, newGameMenu, 5);
         }

         // The IGP entry is highlighted when Ui is enabled and removed from the list otherwise.
         if(Ui.isEnabled()) {
            replaceMenuItem(66, 0x40000000 | 66);
         } else {
            markMenuItem(66, true);
         }

         setSoftkeys(-1, 0, false);
         tutorialEnabled = true;
         redraw = true;
      }

      // Saves the cursor for the next visit and stops the IGP ticker.
      if(message == 3) {
         savedCursors[0] = listCursor;
         if(tickerActive) {
            stopTicker();
         }
      }

      if(message == 1) {
         if(dialogConfirmed) {
            dialogConfirmed = false;
            if(dialogTextId == 40 && dialogChoice == 1) {
               GameView.exitApp();
               return;
            }

            if(dialogTextId == 83 && dialogChoice == 1) {
               clearProgress();
               world = 0;
               stage = 0;
               level = 0;
               levelTitle = getText(105 + world) + "  " + (level + 1);
               nextGameState = 15;
               loadSteps = firstLevelSteps;
               setGameState(4);
               updateStateMachine();
            }
         } else {
            checkCheatCodes();
            moveListCursor();
            int key;
            if((key = GameView.getKeyPressed()) == 18 || key == 5 || key == 11) {
               playSound(17, 2);
               // Entry 65 starts world 0 level 0 directly when no game was started, and otherwise
               // first asks question 83.
               if((menuItems[listCursor] & 0xfffffff) == 65) {
                  if(progressFlag <= 0) {
                     world = 0;
                     stage = 0;
                     level = 0;
                     levelTitle = getText(105 + world) + "  " + (level + 1);
                     nextGameState = 15;
                     loadSteps = firstLevelSteps;
                     setGameState(4);
                     return;
                  }

                  pendingAction = 2;
                  showQuestion(83, 0, true);
               }

               // Entry 117 starts world 0 level 0 with the tutorial off.
               if((menuItems[listCursor] & 0xfffffff) == 117) {
                  world = 0;
                  stage = 0;
                  level = 0;
                  levelTitle = getText(105 + world) + "  " + (level + 1);
                  nextGameState = 15;
                  loadSteps = firstLevelSteps;
                  tutorialEnabled = false;
                  setGameState(4);
                  return;
               }

               // Entry 89 continues from the saved world and level.
               if((menuItems[listCursor] & 0xfffffff) == 89) {
                  levelTitle = getText(105 + world) + "  " + (level + 1);
                  nextGameState = 15;
                  loadSteps = firstLevelSteps;
                  setGameState(4);
                  return;
               }

               if((menuItems[listCursor] & 0xfffffff) == 104) {
                  pendingAction = 4;
                  nextGameState = 7;
               } else if((menuItems[listCursor] & 0xfffffff) == 72) {
                  pendingAction = 4;
                  nextGameState = 9;
                  savedCursors[3] = 0;
               } else if((menuItems[listCursor] & 0xfffffff) == 76) {
                  pendingAction = 4;
                  nextGameState = 16;
               } else if((menuItems[listCursor] & 0xfffffff) == 74) {
                  pendingAction = 4;
                  nextGameState = 20;
               } else if((menuItems[listCursor] & 0xfffffff) == 73) {
                  pendingAction = 4;
                  nextGameState = 21;
               } else if((menuItems[listCursor] & 0xfffffff) == 78) {
                  pendingAction = 2;
                  showQuestion(40, 0, true);
               } else if((menuItems[listCursor] & 0xfffffff) == 66) {
                  pendingAction = 4;
                  nextGameState = 22;
               } else if((menuItems[listCursor] & 0xfffffff) == 30) {
                  redraw = true;
                  if(soundEnabled) {
                     stopMusic();
                  }

                  soundEnabled = !soundEnabled;
                  saveProgress();
                  if(soundEnabled) {
                     playSoundQueued(0, false, 1);
                  }
               }
            }
         }

         updateSlideAnim(true);
      }

      if(message == 2) {
         if(igpRedraw) {
            redraw = true;
            igpRedraw = false;
         }

         if(redraw || GameView.wasInterrupted) {
            uiSprites[0].paintFrame(GameView.graphics, 0, 0, 0, 0);
            uiSprites[2].paintFrame(GameView.graphics, 0, GameView.screenWidth() / 2, 0, 0);
            if(!dialogActive) {
               paintMenuList(106);
            }

            redraw = false;
            return;
         }

         // Without a full redraw, only the IGP row is repainted each frame so its ticker keeps
         // scrolling.
         if(Ui.isEnabled()) {
            boolean igpVisible = false;

            for(int row = 0; row < (listLength < listVisible ? listLength : listVisible); ++row) {
               int index = (listTop + row) % listLength;
               if((menuItems[index] & 0xfffffff) == 66) {
                  igpVisible = true;
                  break;
               }
            }

            if(igpVisible) {
               if((menuItems[listCursor] & 0x40000000) == 0x40000000) {
                  sprites[77].setPalette(1);
                  uiSprites[1].paintFrame(GameView.graphics, 1, GameView.screenWidth() >> 1, igpItemY, 0);
               } else {
                  uiSprites[1].paintFrame(GameView.graphics, 0, GameView.screenWidth() >> 1, igpItemY, 0);
               }

               paintTickerAt(28, igpItemY, sprites[77].lineHeight);
            }
         }
      }
   }

   private void stateWorldMap(int message) throws Exception {
      if(message == 0) {
         setMenuItems(1, worldNames, 7);
         setSoftkeys(2, 0, false);
         redraw = true;
         mapAnimation = new Scene();
         mapAnimation.setSprite(uiSprites[4]);
         mapAnimStep = 0;
         mapAnimTarget = 5;

         // mapAnimTarget becomes the world before the first disabled one, or 5 when all are open.
         for(int i = 1; i < listLength; ++i) {
            if((menuItems[i] & 0xf0000000) == 0x80000000) {
               mapAnimTarget = i - 1;
               break;
            }
         }

         // A world opened since the last visit: the path animates from the old position to it, and
         // the new position is saved at once.
         if(unlockedWorlds < mapAnimTarget) {
            mapAnimPos = unlockedWorlds;
            unlockedWorlds = mapAnimTarget;
            mapAnimStep = 1;
            listCursor = mapAnimTarget;
            selectedWorld = listCursor;
            saveProgress();
         } else {
            mapAnimPos = 0;
            mapAnimTarget = 0;
            listCursor = selectedWorld;
         }
      }

      if(message == 3) {
         if(tickerActive) {
            stopTicker();
            showMapHint = false;
         }

         savedCursors[1] = listCursor;
         mapAnimPos = 0;
         mapAnimTarget = 0;
         mapAnimStep = 0;
      }

      if(message == 1) {
         moveMapCursor();
         int key;
         if((key = GameView.getKeyPressed()) != 18 && key != 5 && key != 11) {
            if(key == 19) {
               pendingAction = 4;
               nextGameState = 6;
            }
         } else {
            playSound(17, 2);
            stage = 0;
            selectedWorld = listCursor;
            setGameState(8);
         }

         // mapAnimation plays one path segment per run: forward segments use animation mapAnimPos,
         // backward ones 10 - mapAnimPos, so going back from world 2 plays animation 8. When a
         // segment ends, the position moves one world.
         if(mapAnimStep != 0) {
            if(mapAnimation.isFinished()) {
               if(mapAnimStep > 0) {
                  mapAnimation.setAnimation(mapAnimPos, 1, true);
               } else {
                  mapAnimation.setAnimation(10 - mapAnimPos, 1, true);
               }

               mapAnimation.setPosition(GameView.screenWidth() / 2, GameView.screenHeight() / 2);
            }

            mapAnimation.update(GameView.frameTime);
            if(mapAnimation.isFinished()) {
               mapAnimPos += mapAnimStep;
               if(mapAnimPos == mapAnimTarget) {
                  mapAnimStep = 0;
               }
            }

            redraw = true;
         }

         if((Sprite.currentTime() & 512L) != 0L) {
            redraw = true;
         }

         updateSlideAnim(true);
      }

      if(message == 2) {
         if(redraw || GameView.wasInterrupted) {
            GameView.setColor(0xEAC99C);
            GameView.fillRect(0, 0, GameView.screenWidth(), GameView.screenHeight());
            uiSprites[4].paintFrame(GameView.graphics, 1, GameView.screenWidth() / 2, GameView.screenHeight() / 2, 0);
            uiSprites[4].paintFrame(GameView.graphics, 0, 0, 0, 0);
            uiSprites[5].paintFrame(GameView.graphics, 0, GameView.screenWidth() / 2, GameView.screenHeight() / 2, 0);
            sprites[77].drawString(GameView.graphics, getText(menuItems[listCursor] & 0xfffffff), 35, 7, 3);

            for(int i = 1; i < worldNames.length; ++i) {
               if((menuItems[i] & 0x80000000) == 0x80000000) {
                  uiSprites[4].paintFrame(GameView.graphics, 6, PointTable.points[i][0], PointTable.points[i][1], 0);
               } else {
                  uiSprites[4].paintFrame(GameView.graphics, 30 + i - 1, GameView.screenWidth() / 2, GameView.screenHeight() / 2, 0);
                  uiSprites[4].paintFrame(GameView.graphics, 4, PointTable.points[i][0], PointTable.points[i][1], 0);
               }
            }

            uiSprites[4].paintFrame(GameView.graphics, 4, PointTable.points[0][0], PointTable.points[0][1], 0);
            if(mapAnimStep == 0) {
               uiSprites[1].paintFrame(GameView.graphics, 6, PointTable.points[listCursor][0] - 10, PointTable.points[listCursor][1] + 10, 0);
            } else {
               mapAnimation.paint();
            }

            redraw = false;
         }

         if((Sprite.currentTime() & 512L) != 0L && mapAnimStep == 0) {
            uiSprites[4].paintFrame(GameView.graphics, 5, PointTable.points[listCursor][0], PointTable.points[listCursor][1], 0);
            uiSprites[1].paintFrame(GameView.graphics, 6, PointTable.points[listCursor][0] - 10, PointTable.points[listCursor][1] + 10, 0);
         }

         // The hint appears once more than one world is open and stays set until the screen exits.
         if(!showMapHint) {
            int open = 0;

            for(int i = 0; i < listLength; ++i) {
               if((menuItems[i] & 0x80000000) != 0x80000000 && ++open > 1) {
                  showMapHint = true;
                  break;
               }
            }
         }

         if(showMapHint) {
            if(!tickerActive) {
               startTicker(getText(152), 2, GameView.screenWidth());
            }

            paintTicker(0, GameView.screenHeight() - 30, sprites[77].lineHeight);
         }
      }
   }

   /**
    * Keys 2/14 move to the previous open world and 1/8 to the next, with wraparound. Input is
    * ignored while the marker is still travelling. The old cursor becomes mapAnimPos, the new one
    * mapAnimTarget, and the direction is set from their order.
    */
   private static void moveMapCursor() {
      int key;
      if((key = GameView.getKeyPressed()) == 2 || key == 14) {
         if(mapAnimPos != mapAnimTarget) {
            return;
         }

         mapAnimPos = listCursor;

         do {
            listCursor--;
            if(listCursor < listTop) {
               listTop--;
            }

            if(listCursor < 0) {
               listCursor = listLength - 1;
               listTop = 0 > listLength - listVisible ? 0 : listLength - listVisible;
            }
         } while((menuItems[listCursor] & 0x80000000) == 0x80000000);

         playSound(17, 2);
         mapAnimTarget = listCursor;
         selectedWorld = listCursor;
         redraw = true;
      }

      if(key == 1 || key == 8) {
         if(mapAnimPos != mapAnimTarget) {
            return;
         }

         mapAnimPos = listCursor;

         do {
            listCursor++;
            if(listCursor > listTop + listVisible - 1) {
               listTop++;
            }

            if(listCursor == listLength) {
               listCursor = 0;
               listTop = 0;
            }
         } while((menuItems[listCursor] & 0x80000000) == 0x80000000);

         playSound(17, 2);
         mapAnimTarget = listCursor;
         selectedWorld = listCursor;
         redraw = true;
      }

      if(redraw) {
         if(mapAnimTarget > mapAnimPos) {
            mapAnimStep = 1;
            return;
         }

         if(mapAnimTarget < mapAnimPos) {
            mapAnimStep = -1;
         }
      }
   }

   /**
    * Width, speed and length are set only when no ticker was measured, so a restart keeps them
    * until stopTicker clears tickerLength.
    */
   private static void startTicker(String value, int speed, int width) {
      tickerText = value;
      tickerActive = true;
      if(tickerLength == 0) {
         sprites[77].measure(tickerText.toUpperCase());
         tickerLength = Sprite.lastStringWidth() + width;
         tickerSpeed = speed;
         tickerWidth = width;
      }
   }

   private static void stopTicker() {
      tickerText = null;
      tickerLength = 0;
      tickerOffset = 0;
      tickerActive = false;
      tickerWidth = 0;
   }

   /**
    * Full-width variant: it clears its strip with the panel color each paint and scrolls in from
    * the right screen edge.
    */
   private static void paintTicker(int x, int y, int lineHeight) {
      GameView.graphics.setClip(x, y, GameView.screenWidth() - 2 * x, lineHeight + 5);
      if(tickerOffset < tickerLength) {
         GameView.setColor(0xEAC99C);
         GameView.fillRect(x, y, GameView.screenWidth() - 2 * x, lineHeight + 5);
         tickerOffset += tickerSpeed;
         sprites[77].setPalette(1);
         sprites[77].drawString(GameView.graphics, tickerText, GameView.screenWidth() - tickerOffset, y + 6, 6);
      } else {
         tickerOffset = 0;
      }

      GameView.graphics.setClip(0, 0, GameView.screenWidth(), GameView.screenHeight());
   }

   private void stateLevelSelect(int message) throws Exception {
      if(message == 0) {
         setMenuItems(2, new int[16], 16);
         setSoftkeys(2, 0, false);
         nextLevelSlot = -1;
         slotFrame = 7;

         // Scans down from level 15 for a level with no flags at all, which then blinks. The scan
         // stops at once if level 15 has flags other than the lock alone.
         for(int i = 15; i >= 0; --i) {
            if((getLevelFlags(selectedWorld, stage, i) & ~0xffffff) == 0) {
               nextLevelSlot = i;
               break;
            }

            if((getLevelFlags(selectedWorld, stage, i) & ~0xffffff) != 0x10000000 && i == 15) {
               break;
            }
         }

         redraw = true;
      }

      if(message == 1) {
         moveGridCursor();
         int key;
         if((key = GameView.getKeyPressed()) != 18 && key != 5 && key != 11) {
            if(key == 19) {
               pendingAction = 4;
               nextGameState = 7;
            }
         } else {
            playSound(17, 2);
            level = listCursor;
            nextGameState = 15;
            loadSteps = firstLevelSteps;
            world = selectedWorld;
            setGameState(4);
         }

         if((Sprite.currentTime() & 512L) != 0L) {
            if(slotFrame == 7) {
               slotFrame = 2;
            } else {
               slotFrame = 7;
            }

            redraw = true;
         }

         updateSlideAnim(true);
      }

      if(message == 2 && (redraw || GameView.wasInterrupted)) {
         GameView.setColor(0xEAC99C);
         GameView.fillRect(0, 0, GameView.screenWidth(), GameView.screenHeight());
         uiSprites[4].paintFrame(GameView.graphics, 0, 0, 0, 0);
         uiSprites[5].paintFrame(GameView.graphics, 1, GameView.screenWidth() / 2, GameView.screenHeight() / 2, 0);
         sprites[77].drawString(GameView.graphics, getText(worldNames[selectedWorld]), 35, 7, 3);
         // Cells are 29 pixels apart, starting 43 pixels left of and above the screen center. On a
         // 128-pixel-wide screen the columns sit at x 21, 50, 79 and 108.
         int x = GameView.screenWidth() / 2 - 29 - 14;
         int y = GameView.screenHeight() / 2 - 29 - 14;

         for(int i = 0; i < 16; ++i) {
            if(listCursor == i) {
               uiSprites[4].paintFrame(GameView.graphics, 3, x, y, 0);
            } else {
               uiSprites[4].paintFrame(GameView.graphics, 2, x, y, 0);
            }

            if(nextLevelSlot == i) {
               uiSprites[4].paintFrame(GameView.graphics, slotFrame, x, y, 0);
            }

            if((menuItems[i] & 0x80000000) == 0x80000000) {
               uiSprites[4].paintFrame(GameView.graphics, 6, x, y, 0);
            } else {
               int medalFrame = -1;
               if((getMedal(selectedWorld, stage, i) & 0x80000000) == 0x80000000) {
                  medalFrame = 3;
               } else if((getMedal(selectedWorld, stage, i) & 0x40000000) == 0x40000000) {
                  medalFrame = 4;
               } else if((getMedal(selectedWorld, stage, i) & 0x20000000) == 0x20000000) {
                  medalFrame = 5;
               }

               if(medalFrame > -1) {
                  sprites[75].paintFrame(GameView.graphics, medalFrame, x, y, 0);
               }
            }

            sprites[77].drawString(GameView.graphics, "" + (i + 1), x, y, 3);
            if((i + 1) % 4 == 0) {
               y += 29;
               x = GameView.screenWidth() / 2 - 29 - 14;
            } else {
               x += 29;
            }
         }

         redraw = false;
      }
   }

   private void stateOptions(int message) throws Exception {
      if(message == 0) {
         setMenuItems(3, optionsMenu, 7);
         // The reset entry is offered only from the main menu with a game started.
         if(previousGameState != 6 || progressFlag == 0) {
            markMenuItem(80, true);
         }

         setSoftkeys(2, 0, false);
         redraw = true;
      }

      if(message == 1) {
         if(dialogConfirmed) {
            dialogConfirmed = false;
            transitionTime = 0;
            transitionDir = 1;
            // After a confirmed reset, the menu is rebuilt without the reset entry and message 84
            // is shown.
            if(dialogTextId == 83 && dialogChoice == 1) {
               clearProgress();
               selectedWorld = 0;
               setMenuWindow(3, 7);
               if(progressFlag == 0) {
                  markMenuItem(80, true);
               }

               showMessage(getText(84));
               dialogActive = true;
            }
         } else {
            moveListCursor();
            int key;
            if((key = GameView.getKeyPressed()) != 18 && key != 5 && key != 11) {
               if(key == 19) {
                  pendingAction = 4;
                  if(previousGameState == 6) {
                     nextGameState = 6;
                  } else {
                     nextGameState = 12;
                  }
               }
            } else if((menuItems[listCursor] & 0xfffffff) == 80) {
               pendingAction = 2;
               showQuestion(83, 0, false);
            } else if((menuItems[listCursor] & 0xfffffff) == 30) {
               redraw = true;
               if(soundEnabled) {
                  stopMusic();
               }

               soundEnabled = !soundEnabled;
               saveProgress();
               if(soundEnabled) {
                  // Music 0 plays in the main menu context; from pause, sound 17 plays instead.
                  if(previousGameState == 6) {
                     playSoundQueued(0, false, 1);
                  } else {
                     playSoundQueued(17, false, 1);
                  }
               }
            } else if((menuItems[listCursor] & 0xfffffff) == 118) {
               redraw = true;
               chargeControl = !chargeControl;
               saveProgress();
            }
         }

         updateSlideAnim(true);
      }

      // Opened from pause, the gameplay view is drawn behind a panel.
      if(message == 2 && (redraw || GameView.wasInterrupted)) {
         if(previousGameState == 6) {
            uiSprites[0].paintFrame(GameView.graphics, 0, 0, 0, 0);
         } else {
            paintPhase();
            GameView.setColor(0);
            GameView.fillRect(0, 40, 128, 80);
            GameView.setColor(0xEAC99C);
            GameView.fillRect(3, 43, 122, 74);
         }

         if(!dialogActive) {
            GameView.setClip(0, 0, GameView.screenWidth(), GameView.screenHeight());
            paintMenuList(80);
         }

         redraw = false;
      }
   }

   private void statePauseMenu(int message) throws Exception {
      if(Sprite.shouldSkipPauseMenu()) {
         return;
      }

      if(message == 0) {
         setMenuItems(4, pauseMenu, 9);
         setSoftkeys(2, 0, false);
         redraw = true;
         stopMusic();
      }

      if(message == 1) {
         if(dialogConfirmed) {
            dialogConfirmed = false;
            transitionTime = 0;
            transitionDir = 1;
            // Answers: 93 returns to the main menu, 40 exits and 92 restarts the level. The two
            // loads switch at once through updateStateMachine.
            if(dialogTextId == 93 && dialogChoice == 1) {
               loadSteps = menuReturnSteps;
               nextGameState = 6;
               setGameState(4);
               updateStateMachine();
               return;
            }

            if(dialogTextId == 40 && dialogChoice == 1) {
               GameView.exitApp();
               return;
            }

            if(dialogTextId == 92 && dialogChoice == 1) {
               setPhase(1);
               pendingAction = 0;
               nextGameState = 15;
               loadSteps = levelSteps;
               setGameState(4);
               updateStateMachine();
               return;
            }
         } else {
            moveListCursor();
            int key;
            if((key = GameView.getKeyPressed()) != 18 && key != 5 && key != 11) {
               if(key == 19) {
                  pendingAction = 4;
                  nextGameState = 15;
               }
            } else {
               if((menuItems[listCursor] & 0xfffffff) != 30) {
                  playSound(17, 2);
               }

               // Resume (90) and back (key 19) return to gameplay. Because the previous state is
               // then 12, stateGameplay keeps the current phase.
               if((menuItems[listCursor] & 0xfffffff) == 90) {
                  pendingAction = 4;
                  nextGameState = 15;
               } else if((menuItems[listCursor] & 0xfffffff) == 91) {
                  pendingAction = 2;
                  showQuestion(92, 0, true);
               } else if((menuItems[listCursor] & 0xfffffff) == 74) {
                  pendingAction = 4;
                  nextGameState = 20;
               } else if((menuItems[listCursor] & 0xfffffff) == 72) {
                  pendingAction = 4;
                  nextGameState = 9;
               } else if((menuItems[listCursor] & 0xfffffff) == 63) {
                  pendingAction = 2;
                  showQuestion(93, 0, true);
               } else if((menuItems[listCursor] & 0xfffffff) == 78) {
                  pendingAction = 2;
                  showQuestion(40, 0, true);
               } else if((menuItems[listCursor] & 0xfffffff) == 30) {
                  redraw = true;
                  if(soundEnabled) {
                     stopMusic();
                  }

                  soundEnabled = !soundEnabled;
                  saveProgress();
                  if(soundEnabled) {
                     playSoundQueued(17, false, 1);
                  }
               }
            }

            updateSlideAnim(true);
         }
      }

      if(message == 2 && (redraw || GameView.wasInterrupted)) {
         paintPhase();
         if(!dialogActive) {
            GameView.setColor(0);
            GameView.fillRect(3, 15, 122, 135);
            GameView.setColor(0xEAC99C);
            GameView.fillRect(6, 18, 116, 129);
            paintMenuList(GameView.screenHeight() / 2);
         }

         redraw = false;
      }
   }

   private static void stateCredits(int message) throws Exception {
      if(message == 0) {
         if(showEnding) {
            endingTimer = 0;
            setSoftkeys(-1, -1, false);
         } else {
            setSoftkeys(2, -1, false);
         }

         // Credits text 100 is formatted with the application version property and split into
         // lines; pages are 1 + Sprite.textMetrics[0] / 14.
         text = getText(100);
         text = GameView.formatText(text, GameView.midlet.getAppProperty("MIDlet-Version"));
         textLines = sprites[77].splitLines(text, GameView.screenWidth() - 10, 0);
         stepIndex = 0;
         sprites[77].lineSpacing = 5;
         pageCount = 1 + Sprite.textMetrics[0] / 14;
         sprites[77].lineSpacing = 4;
         redraw = true;
      }

      if(message == 1) {
         int key = GameView.getLastKey();
         // The ending pages by itself every 11 updates. After the last page it shows text 79 and
         // waits for fire to open the IGP, or returns to the main menu when Ui is off.
         if(showEnding) {
            if(stepIndex < pageCount) {
               endingTimer++;
               if(endingTimer > 10) {
                  endingTimer = 0;
                  stepIndex++;
                  redraw = true;
               }

               if(stepIndex >= pageCount) {
                  if(Ui.isEnabled()) {
                     text = getText(79);
                     textLines = sprites[77].splitLines(text, GameView.screenWidth() - 20, 0);
                  } else {
                     setGameState(6);
                     stepIndex = pageCount - 1;
                     showEnding = false;
                  }
               }
            }

            if(stepIndex >= pageCount && showEnding) {
               if((System.currentTimeMillis() & 512L) != 0L) {
                  redraw = true;
               }

               if(key == 5 || key == 11) {
                  setGameState(22);
               }
            }
            return;
         }

         // Manual paging wraps in both directions; key 19 returns to the main menu.
         if(key == 19) {
            setGameState(6);
         } else if(key != 4 && key != 12) {
            if(key == 3 || key == 10) {
               stepIndex--;
               if(stepIndex < 0) {
                  stepIndex = pageCount - 1;
               }

               redraw = true;
            }
         } else {
            stepIndex++;
            if(stepIndex >= pageCount) {
               stepIndex = 0;
            }

            redraw = true;
         }
      }

      if(message == 2 && redraw) {
         GameView.setColor(0x00D0F8);
         GameView.fillRect(0, 0, GameView.screenWidth(), GameView.screenHeight());
         if(showEnding && stepIndex >= pageCount) {
            sprites[77].setPalette(0);
            sprites[77].drawLines(GameView.graphics, text, textLines, GameView.screenWidth() >> 1, GameView.screenHeight() >> 1, 0, 14, 3);
            if((System.currentTimeMillis() & 512L) != 0L) {
               sprites[77].drawString(GameView.graphics, getText(39), GameView.screenWidth() >> 1, 140, 3);
            }
         } else {
            sprites[77].setPalette(0);
            sprites[77].lineSpacing = 4;
            sprites[77].drawLines(GameView.graphics, text, textLines, GameView.screenWidth() >> 1, 15, 14 * stepIndex, 14, 17);
            sprites[77].lineSpacing = 4;
            sprites[77].setPalette(0);
            sprites[77].drawString(GameView.graphics, (stepIndex + 1) + " / " + pageCount, GameView.screenWidth() >> 1, GameView.screenHeight() - 5, 3);
            GameView.setColor(-1);
            if(!showEnding) {
               uiSprites[1].paintFrame(GameView.graphics, 10, (GameView.screenWidth() >> 1) - 30 + 10, GameView.screenHeight() - 10 + 6 - 1, 0);
               uiSprites[1].paintFrame(GameView.graphics, 11, (GameView.screenWidth() >> 1) + 30 - 10, GameView.screenHeight() - 10 + 6 - 1, 0);
            }
         }

         redraw = false;
      }
   }

   private void stateHelp(int message) throws Exception {
      if(Sprite.shouldSkipHelp()) {
         return;
      }

      if(message == 0) {
         setSoftkeys(2, -1, false);
         stepIndex = 0;
         topicIndex = 122;
         // totalPages is counted only once; later visits reuse it.
         if(totalPages == 0) {
            countHelpPages();
         }

         prepareHelpTopic(topicIndex);
         redraw = true;
      }

      if(message == 3) {
         globalPage = 1;
      }

      if(message == 1) {
         int key;
         if((key = GameView.getKeyPressed()) == 19) {
            pendingAction = 4;
            if(previousGameState == 6) {
               nextGameState = 6;
            } else {
               nextGameState = 12;
            }
         } else if(key != 10 && key != 3) {
            // Paging past a topic's last page opens the next topic (ids step by 2), and from 140
            // it wraps back to 122 and page 1.
            if(key == 12 || key == 4) {
               stepIndex++;
               globalPage++;
               if(stepIndex >= topicPageCount) {
                  topicIndex += 2;
                  if(topicIndex > 140) {
                     topicIndex = 122;
                     globalPage = 1;
                  }

                  stepIndex = 0;
                  prepareHelpTopic(topicIndex);
               }

               redraw = true;
            }
         } else {
            stepIndex--;
            globalPage--;
            if(stepIndex < 0) {
               topicIndex -= 2;
               if(topicIndex < 122) {
                  topicIndex = 140;
                  globalPage = totalPages;
               }

               // prepareHelpTopic runs twice: once to learn the page count for jumping to the
               // topic's last page, and once more to rebuild the same text.
               stepIndex = prepareHelpTopic(topicIndex) - 1;
               prepareHelpTopic(topicIndex);
            }

            redraw = true;
         }

         updateSlideAnim(true);
      }

      if(message == 2 && redraw) {
         GameView.setColor(0x00D0F8);
         GameView.fillRect(0, 0, GameView.screenWidth(), GameView.screenHeight());
         sprites[77].setPalette(1);
         sprites[77].drawString(GameView.graphics, getText(topicIndex), GameView.screenWidth() >> 1, 25, 3);
         sprites[77].setPalette(0);
         sprites[77].drawLines(GameView.graphics, text, textLines, GameView.screenWidth() >> 1, 35, 12 * stepIndex, 12, 17);
         // The last 7 pages of the help show a frame of uiSprites[6] numbered from 0.
         if(globalPage > totalPages - 7) {
            uiSprites[6].paintFrame(GameView.graphics, globalPage - (totalPages - 7) - 1, GameView.screenWidth() >> 1, 130, 0);
         }

         GameView.setColor(-1);
         uiSprites[1].paintFrame(GameView.graphics, 10, (GameView.screenWidth() >> 1) - 30 + 10, GameView.screenHeight() - 10 + 6 - 1, 0);
         uiSprites[1].paintFrame(GameView.graphics, 11, (GameView.screenWidth() >> 1) + 30 - 10, GameView.screenHeight() - 10 + 6 - 1, 0);
         sprites[77].drawString(GameView.graphics, globalPage + " / " + totalPages, GameView.screenWidth() >> 1, GameView.screenHeight() - 10 + 6, 3);
         redraw = false;
      }
   }

   /**
    * Help topics are text id pairs: the title id and the body at id + 1. The topic's page count is
    * 1 + Sprite.textMetrics[0] / 12 after splitting.
    */
   private static int prepareHelpTopic(int topicTextId) {
      topicPageCount = 0;
      text = getText(topicTextId + 1);
      textLines = sprites[77].splitLines(text, GameView.screenWidth() - 20, 0);
      topicPageCount = 1 + Sprite.textMetrics[0] / 12;
      return topicPageCount;
   }

   /**
    * Sums pages over the 10 topics 122, 124, ..., 140 into totalPages.
    */
   private void countHelpPages() {
      for(int topicTextId = 122; topicTextId <= 140; topicTextId += 2) {
         totalPages += prepareHelpTopic(topicTextId);
      }
   }

   private void stateGameplay(int message) throws Exception {
      if(message == 0) {
         loadSteps = noLoadSteps;
         // Only an entry from loading resets the phases; returning from pause or options keeps the
         // phase that was running.
         if(previousGameState == 4) {
            resetPhases();
         }

         setPhaseSoftkeys();
      }

      if(message == 1) {
         // A queued phase change is applied before this update's enter and update work, so the new
         // phase runs in the same update.
         if(phaseChangePending) {
            exitPhase();
            phaseChangePending = false;
            phaseJustEntered = true;
            previousPhase = phase;
            phase = pendingPhase;
            pendingPhase = -1;
         }

         if(phaseJustEntered) {
            enterPhase();
            phaseJustEntered = false;
            setPhaseSoftkeys();
            phaseFrames = 0;
         } else {
            phaseFrames++;
         }

         // An interruption cancels a charge in progress, so the shot is not fired on return.
         if(chargeControl && GameView.wasInterrupted) {
            charging = false;
            chargeArmed = false;
         }

         updatePhase();
         int key;
         // Outside phase 0 and the result phases, key 18 or an interruption while visible pauses
         // the game. On the result screens, key 18 retries the level (phase 5 first restores the
         // finished level, since advanceLevel moved ahead) and key 19 returns to level select.
         if((key = GameView.getKeyPressed()) == 18 || key == 19 || GameView.wasInterrupted && !hidden) {
            if(phase != 5 && phase != 7) {
               if((key == 18 || GameView.wasInterrupted) && phase != 0) {
                  if(chargeControl) {
                     charging = false;
                     chargeArmed = false;
                  }

                  hidden = false;
                  stopMusic();
                  setGameState(12);
               }
            } else if(key == 18) {
               if(phase == 5) {
                  level = lastLevel;
                  stage = lastStage;
                  world = lastWorld;
               }

               restartLevel();
               setPhase(1);
            } else if(key == 19) {
               loadSteps = menuReturnSteps;
               nextGameState = 8;
               selectedWorld = world;
               setGameState(4);
               updateStateMachine();
            }
         }
      }

      if(message == 2) {
         paintPhase();
         if(debugDraw) {
            Launcher.paintDebug();
         }
      }

      if(message == 4) {
         hidden = false;
      }

      if(message == 5) {
         hidden = true;
         stopMusic();
      }
   }

   /**
    * Shows one of the 18 achievements at a time. Achievements.textIds gives the title id, then the
    * text for locked and for earned, and uiSprites[7] frame topicIndex is the earned image.
    */
   private static void stateAchievements(int message) throws Exception {
      if(message == 0) {
         setSoftkeys(2, -1, false);
         topicIndex = 0;
         redraw = true;
      }

      if(message == 3) {
         globalPage = 1;
      }

      if(message == 1) {
         int key;
         if((key = GameView.getKeyPressed()) == 19) {
            pendingAction = 4;
            nextGameState = 6;
         } else if(key != 10 && key != 3) {
            if(key == 12 || key == 4) {
               topicIndex++;
               if(topicIndex >= 18) {
                  topicIndex = 0;
               }

               redraw = true;
            }
         } else {
            topicIndex--;
            if(topicIndex < 0) {
               topicIndex = 17;
            }

            redraw = true;
         }

         updateSlideAnim(true);
      }

      if(message == 2 && redraw) {
         GameView.setColor(0x00D0F8);
         GameView.fillRect(0, 0, GameView.screenWidth(), GameView.screenHeight());
         sprites[77].setPalette(0);
         text = getText(Achievements.textIds[topicIndex][0]);
         textLines = sprites[77].splitLines(text, GameView.screenWidth() - 20, 0);
         sprites[77].drawLines(GameView.graphics, text, textLines, GameView.screenWidth() >> 1, 25, 0, 14, 3);
         if(achievements[topicIndex] == 0) {
            text = getText(Achievements.textIds[topicIndex][1]);
            uiSprites[4].paintFrame(GameView.graphics, 6, GameView.screenWidth() >> 1, 75, 0);
         } else {
            text = getText(Achievements.textIds[topicIndex][2]);
            uiSprites[7].paintFrame(GameView.graphics, topicIndex, GameView.screenWidth() >> 1, 75, 0);
         }

         textLines = sprites[77].splitLines(text, GameView.screenWidth() - 20, 0);
         sprites[77].drawLines(GameView.graphics, text, textLines, GameView.screenWidth() >> 1, GameView.screenHeight() / 2 + 10, 0, 14, 17);
         GameView.setColor(-1);
         GameView.fillTriangle((GameView.screenWidth() >> 1) - 30 + 5, GameView.screenHeight() - 10 + 6, (GameView.screenWidth() >> 1) - 27 + 5, GameView.screenHeight() - 12 + 6,
               (GameView.screenWidth() >> 1) - 27 + 5, GameView.screenHeight() - 8 + 6);
         GameView.fillTriangle((GameView.screenWidth() >> 1) + 30 - 5, GameView.screenHeight() - 10 + 6, (GameView.screenWidth() >> 1) + 27 - 5, GameView.screenHeight() - 12 + 6,
               (GameView.screenWidth() >> 1) + 27 - 5, GameView.screenHeight() - 8 + 6);
         sprites[77].setPalette(0);
         sprites[77].drawString(GameView.graphics, (topicIndex + 1) + "/" + 18, GameView.screenWidth() >> 1, GameView.screenHeight() - 10 + 6, 3);
         redraw = false;
      }
   }

   /**
    * Asks question 29 with choice 1 preselected. Either answer is saved and then the menu assets
    * are loaded.
    */
   private static void stateSoundPrompt(int message) throws Exception {
      if(message == 0) {
         setSoftkeys(-1, -1, false);
         showQuestion(29, 1, false);
         dialogActive = true;
         transitionDir = 1;
         transitionTime = 0;
         redraw = true;
      }

      if(message == 1 && dialogConfirmed) {
         dialogConfirmed = false;
         if(dialogTextId == 29) {
            if(dialogChoice == 1) {
               soundEnabled = true;
               saveProgress();
               loadSteps = menuSteps;
               setGameState(4);
            } else {
               soundEnabled = false;
               saveProgress();
               loadSteps = menuSteps;
               setGameState(4);
            }
         }
      }

      if(message == 2 && redraw) {
         uiSprites[0].paintFrame(GameView.graphics, 0, 0, 0, 0);
         redraw = false;
      }
   }

   /**
    * Frees the menu sprites and map animation before opening the Ui screen; igpReturnSteps loads
    * them back when it closes.
    */
   private void stateIgp(int message) throws Exception {
      if(message == 0) {
         uiSprites[0] = null;
         uiSprites[4] = null;
         uiSprites[5] = null;
         uiSprites[6] = null;
         uiSprites[7] = null;
         uiSprites[2] = null;
         mapAnimation = null;
         showEnding = false;
         setSoftkeys(-1, -1, false);
         Ui.open(getText(37), 0);
         stopMusic();
      }

      if(message == 1) {
         int key = GameView.getKeyPressed();
         int uiKey = 0;
         // Maps the game key pairs to the key codes Ui.handleKey expects. Keys without a mapping
         // send 0.
         switch(key) {
         case 1:
         case 8:
            uiKey = 21;
            break;
         case 2:
         case 14:
            uiKey = 32;
            break;
         case 3:
         case 10:
            uiKey = 23;
            break;
         case 4:
         case 12:
            uiKey = 24;
            break;
         case 5:
         case 11:
         case 18:
            uiKey = 25;
            break;
         case 19:
            uiKey = 26;
            break;
         default:
            break;
         }

         if(Ui.handleKey(uiKey)) {
            loadSteps = igpReturnSteps;
            nextGameState = 6;
            setGameState(4);
            updateStateMachine();
         }
      }

      if(message == 2) {
         Ui.paint(GameView.graphics);
      }

      if(message == 4) {
         Ui.setPaused(false);
      }

      if(message == 5) {
         Ui.setPaused(true);
      }
   }

   /**
    * Binds the key codes of the digit characters '2', '4', '6', '8' and '5' to game codes 8, 10,
    * 12, 14 and 11, which the handlers test alongside codes 1, 3, 4, 2 and 5.
    */
   GameScreen(Object midlet, Object display) {
      super(midlet, display);
      GameView.bindKey(false, 50, 8);
      GameView.bindKey(false, 52, 10);
      GameView.bindKey(false, 54, 12);
      GameView.bindKey(false, 56, 14);
      GameView.bindKey(false, 53, 11);
      initStateMachine();
   }

   /**
    * After painting, optionally draws an FPS readout: fps = 1000 * frames / elapsed ms, so 30
    * frames over 1200 ms give 25.
    */
   final void onPaint() throws Exception {
      paintStateMachine();
      if(showFps) {
         frameCount++;
         long now = Sprite.currentTime();
         if(now - fpsTime > 1000L) {
            fps = 1000 * frameCount / (int)(now - fpsTime);
            frameCount = 0;
            fpsTime = now;
         }

         if(sprites != null && sprites[77] != null && sprites[77].fontData != null) {
            GameView.setClip(0, 0, GameView.screenWidth(), GameView.screenHeight());
            GameView.setColor(0xFF000000);
            GameView.fillRect(0, 0, GameView.screenWidth() / 3, 20);
            GameView.setColor(-1);
            sprites[77].setPalette(0);
            sprites[77].drawString(GameView.graphics, "FPS = " + fps, 5, 5, 20);
         }
      }
   }

   public final void onUpdate() throws Exception {
      updateStateMachine();
   }

   public final void hideNotify() {
      super.hideNotify();
      dispatch(5);
   }

   public final void showNotify() {
      super.showNotify();
      dispatch(4);
   }

   /**
    * After a refresh everything is repainted, and an open question gets its choice reset: 1 on the
    * sound prompt, 0 elsewhere.
    */
   public final void onRefresh() {
      super.onRefresh();
      redraw = true;
      if(dialogActive && dialogType == 1) {
         if(gameState == 3) {
            pendingDialogChoice = 1;
            return;
         }

         pendingDialogChoice = 0;
      }
   }
}
