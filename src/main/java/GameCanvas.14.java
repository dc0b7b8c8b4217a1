/*
 * Runs a scripted sequence of hint panels driven by runStage, which takes a stage code and keeps
 * all its progress in static fields. Stage 0 resets input, finds four marked units and measures
 * the default bubble size. Stage 1 moves the shared phase counter forward one step when the game
 * reaches the condition that step waits for. Stage 2 draws the panel, bubble or arrow for that
 * phase, and stages 3 to 5 tear down or toggle a dimmed overlay. Stage 0 must run before stages 1
 * and 2, because they use activeLayer, cursorCol and cursorRow; phase 17 or the help button end
 * the sequence through setLevel(43) and setGameState(1).
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements GameListener, java.lang.Runnable{
    private static int[] intTable;
    private static int[] intBuffer;
    private static int[] intValues;
    private static int[] intList;
    private static int[] intData;
    private static int[] intSlots;
    static int[] sharedInts;
    public static int screenState;
    private static short[] shortTable;
    private static byte[] byteData;
    private static boolean gamePaused;
    public static int currentLevel3;
    public static int[][] playerStats;
    private Image canvasImage;
    static int fadeFrames;
    private static Image backBuffer;
    private static boolean[] buttonStates;
    private static short[] shortBuffer;
    private static int lastKey;
    private static boolean pointerHeld;
    private static boolean[] flagTable;
    private static boolean isScrollLocked;
    /**
     * Step index shared by the update and paint switches. It runs from 0 to 17, and after the last
     * step it is 18, which no case matches.
     */
    static int phase;
    private static boolean blinkPhase;
    private static boolean helpVisible;
    private static boolean aimingActive;
    private static boolean hideHud2;
    private static Unit playerActor;
    private static Unit actorSlotA, actorSlotB, actorSlotC, actorSlotD;
    /**
     * Holds only the marker animation that paint moves above whichever unit the current hint
     * points at; resetScene sets it to null.
     */
    private static Unit activeLayer;
    /**
     * Width and height of frame 13 of the menu sprite, measured in stage 0. drawBubble uses them
     * as the default bubble size, and the paint layouts use them too.
     */
    private static int cursorCol, cursorRow;
    /**
     * Once set, stage 2 returns at once, so nothing from this sequence is drawn, including the
     * help button and the dim overlay.
     */
    private static boolean introDone;
    private static boolean guideBlocked;
    static int levelIndex;
    private static boolean dragActive;
    static boolean needsRedraw2;
    private static int audioPanX;
    private static int audioPanY;
    static boolean dialogActive;
    private static boolean choiceA, choiceB;
    /**
     * Index 0 is the pressed highlight of the current on-screen button; index 1 latches a
     * completed release until the phase that checks it clears it.
     */
    private static boolean[] buttonPressed2;
    private static int audioEndTime;
    private static boolean hideHud;
    public static boolean exitRequested;
    public static Sprite[] sprites;
    private static boolean featureOneUnlocked;
    public static Graphics screenGraphics = null;
    static int cursorOffset;
    private static int frameCount;

    private static final int BEE_SCOUT = 13;
    private static final int FACT_SHOOTER = 17;
    private static final int FACT_PLAYLIB = 11;
    private static final int ACT_STOP = 3;
    private static final int SONG_MAP = 0;
    private static final int SONG_CURSOR_CONFIRM = 1;
    private static final int SOUND_GAIN_NORMAL = 18;
    private static final int GRAPHICS_TITLE = 346;
    private static final int GRAPHICS_LABEL = 347;
    private static final int GRAPHICS_HINT = 349;
    private static final int VOLUME_TITLE = 306;
    private static final int VOLUME_LABEL = 307;
    private static final int VOLUME_HINT = 308;
    private static final int TITLE_FIELD = 317;
    private static final int BODY_FIELD = 318;
    private static final int TITLE_ATTACK = 312;
    private static final int BODY_ATTACK = 313;
    private static final int BODY_SUCCESS = 320;
    private static final int TITLE_CONTROLS = 321;
    private static final int BODY_CONTROLS = 322;
    private static final int TITLE_ATTACK2 = 314;
    private static final int BODY_ATTACK2 = 315;
    private static final int SUBMENU_NAME = 323;
    private static final int MANUAL_INITIAL = 329;
    private static final int MANUAL_TITLE = 330;
    private static final int MANUAL_BODY = 331;
    private static final int GUARD_TITLE = 332;
    private static final int GUARD_BODY = 334;
    private static final int SUPPORT_TITLE = 335;
    private static final int SUPPORT_BODY = 336;
    private static final int PORTAL_TITLE = 344;
    private static final int PORTAL_BODY = 345;
    private static final int PORTAL2_TITLE = 344;
    private static final int PORTAL2_BODY = 345;
    private static final int ATTACKUP_TITLE = 339;
    private static final int ATTACKUP_BODY = 340;
    private static final int EASY_TITLE = 337;
    private static final int EASY_BODY = 338;
    private static final int BUTTON_BODY = 325;
    private static final int EATING_TITLE = 326;
    private static final int EATING_BODY = 327;
    private static final int EFFECT_TITLE = 341;
    private static final int EFFECT_BODY = 342;
    private static final int EFFECT_HINT = 343;
    private static final int SPR_TOGGLES = 15;
    private static final int ALERT_W = 400;
    private static final int SPR_FONT = 153;
    private static final int ALERT_CENTER_X = 400;
    private static final int ALERT_CENTER_Y = 240;
    private static final int VISUALEFFECTTEXT_JUSTIFY_CENTER = 3;
    private static final int SPR_MENU = 12;
    private static final int ALERT_TEXT = 100;
    private static final int HELP_BUTTON = 17;
    private static final int HELP_LABEL = 305;
    private static final int CLOUDMAP_T = 366;
    private static final int MAP_CLOUD1_W = 394;
    private static final int MAP_CLOUD1_H = 121;
    private static final int CLOUDMAP_LEFT = 203;
    private static final int MAP_CLOUD1_X = CLOUDMAP_LEFT;
    private static final int MAP_CLOUD1_Y = CLOUDMAP_T;
    private static final int DIALOG_W = 187;
    private static final int DIALOG_H = 62;
    private static final int DIALOG_L = 85;

    // stage: 0 init, 1 update, 2 paint, 3 leave, 4/5 hide/show the dimmed overlay
    private void runStage(int stage){
    // Only set and read in paint case 11, where it holds the button row's y.
    int timer;
	    if(stage==0){
            // The map clip is replayed at most once, because the flag is cleared right after.
            if(isScrollLocked){
                playClip(SONG_MAP, (1 + levelIndex), false);
                isScrollLocked = false;
            }
            // Clears leftover key and pointer state so input from before the sequence cannot
            // trigger its first button.
            lastKey = -1;
            pointerHeld = false;
            fadeFrames = 44;
            gamePaused = true;
            exitRequested = false;
            introDone = false;
            // Walks the unit chain from units[1] through nextUnit and takes only units in column
            // 0; states 5, 6, 7 and 16 fill slots A to D. A later match overwrites an earlier one,
            // and a state with no match leaves its slot as it was.
            for (Unit unit = Unit.units[1]; unit != null; unit = unit.nextUnit) {
                if (unit.columnIndex == 0) {
                    if (unit.state == 5) {
                        actorSlotA = unit;
                    } else if (unit.state == 6) {
                        actorSlotB = unit;
                    } else if (unit.state == 7) {
                        actorSlotC = unit;
                    } else if (unit.state == 16) {
                        actorSlotD = unit;
                    }
                }
            }
            // A fresh holder for the marker animation on sprites[85]; paint repositions it and
            // stage 1 advances it every frame.
            activeLayer = new Unit();
            activeLayer.sprite = new Animator(sprites[85], 0, 0);
            activeLayer.sprite.setOffset(0, -1);
            // Frame 13 is the plain bubble frame drawBubble paints, so its size becomes the layout
            // unit.
            cursorCol = sprites[SPR_MENU].frameWidth(13);
            cursorRow = sprites[SPR_MENU].frameHeight(13);
            sprites[SPR_FONT].setFontStyle(0);

        }
    if (stage == 1) {



            // Timer and marker animation advance every frame, whatever the phase.
            updateLevelTimer();
            activeLayer.sprite.advance(cursorOffset);

    	    	// Each case only tests its condition and increments phase, so at most one step is
    	    	// taken per frame.
    	    	switch(phase){
    	    	case 0:
    	    		// Step 0 waits until the focus unit's faction becomes 20.
    	    		if (Unit.focusUnit.faction == 20){
    	    			phase++;
    	    		}
    	    		break;
    	    	case 1:
    	    		{
    	    	// Press, drag and release pattern used by every button here: a tap inside lights
    	    	// the button, a drag keeps it lit only while inside, and a release inside latches
    	    	// index 1, clears the highlight and plays the confirm clip.
    	    	if (consumeTap(MAP_CLOUD1_X, MAP_CLOUD1_Y, MAP_CLOUD1_W, MAP_CLOUD1_H)){
    	    		buttonPressed2[0]=true;}
    	    	else {
    	    		if (dragActive){
    	    			buttonPressed2[0]=isDragInside(MAP_CLOUD1_X, MAP_CLOUD1_Y, MAP_CLOUD1_W, MAP_CLOUD1_H);
    	    		}
    	    	}

    	    	if (consumeReleaseIn(MAP_CLOUD1_X, MAP_CLOUD1_Y, MAP_CLOUD1_W, MAP_CLOUD1_H)){
    	    		buttonPressed2[1]=true; buttonPressed2[0]=false;
    	    		playClip(SONG_CURSOR_CONFIRM, SOUND_GAIN_NORMAL, false);}

    	    		}

    	    		if(buttonPressed2[1]){
    	    			buttonPressed2[1] = false;
    	    			phase++;
    	    			// The first release spawns the unit that later steps watch; its action
    	    			// values 2, 4 and 2 drive cases 2 to 4.
    	    			playerActor = Unit.spawn(-11);
    	    		}
    	    		break;
    	    	case 2:
    	    		if (playerActor.action == 2){
    	    			phase++;
    	    		}
    	    		break;
    	    	case 3:
    	    		if (playerActor.action == 4)
    					{
    						phase++;
    					}
    	    		break;
    	    	case 4:
    	    		if (playerActor.action == 2){
    	    			phase++;
    	    		}
    	    		break;
    	    	case 5:
    	    		if (dialogActive){
    	    			phase++;
    	    			// hideHud2 is raised while the dialog of step 6 is open.
    	    			hideHud2 = true;
    	    		}
    	    		break;
    	    	case 6:
    	    		if (!dialogActive){
    	    			phase++;
    	    			aimingActive = false;
    	    		}
    	    		// While the dialog is open, the HUD stays hidden as long as the pan values
    	    		// differ, an audio end time is pending, or either choice flag is set; once all
    	    		// are idle it is shown again.
    	    		hideHud2= (audioPanY != audioPanX || audioEndTime != 0 || choiceA || choiceB)&& true;
    	    		break;

    	    	case 7:
    	    		if (Unit.cachedUnit.linkedUnit != null){
    	    			phase++;
    	    			// Clearing guideBlocked lets paint case 8 show the portal hint again.
    	    			guideBlocked = false;
    	    		}
    	    		break;

    	    	case 8:
    	    		// The inner if has no braces, so the step advances only when the cached unit
    	    		// has no link and the player's faction is BEE_SCOUT; the spawn then replaces
    	    		// playerActor for the next steps.
    	    		if (Unit.cachedUnit.linkedUnit == null)
                    	if(playerActor.faction == BEE_SCOUT){
                    		phase++;
                    		playerActor = Unit.spawn(-11);
                    	}
    	    		// Checked separately from the advance: when the cached unit's group is first
    	    		// in the queue, guideBlocked hides the portal bubble.
    	    		if(Unit.cachedUnit.groupId == Unit.queue[0]){
    	    			guideBlocked = true;
    	    		}
    	    		break;
    	    	case 9:
    	    		if (playerActor.action == 2){
    	    			phase++;
    	    		}
    	    		break;
    	    	case 10:
    	    		// Waits until slot D's faction becomes FACT_SHOOTER (17).
    	    		if(actorSlotD.faction == FACT_SHOOTER){
    	    			phase++;
    	    		}
    	    		break;
    	    	case 11:{
    	        	// Hit box y is 180 + cursorRow - 28, which is 8 px above where paint case 11
    	        	// draws the button (180 + cursorRow - 20); with cursorRow 100 the box starts
    	        	// at 252 and the frame at 260.
    	        	if (consumeTap(DIALOG_L, 180 + cursorRow - 20 - 8, DIALOG_W, DIALOG_H)){
    	        		buttonPressed2[0]=true;}
    	        	else {
    	        		if (dragActive){
    	        			buttonPressed2[0]=isDragInside(DIALOG_L, 180 + cursorRow - 20 - 8, DIALOG_W, DIALOG_H);
    	        		}
    	        	}

    	        	if (consumeReleaseIn(DIALOG_L, 180 + cursorRow - 20 - 8, DIALOG_W, DIALOG_H)){
    	        		buttonPressed2[1]=true; buttonPressed2[0]=false;
    	        		playClip(SONG_CURSOR_CONFIRM, SOUND_GAIN_NORMAL, false);}

    	        		}
    	    		if(buttonPressed2[1]){
    	    			phase++;
    	    			buttonPressed2[1]=false;
    	    		}
    	    		break;
    	    	case 12:
    				if (dialogActive){
    	    			phase++;
    	    			hideHud2=true;
    	    		}
    				break;
    	    	case 13:
    				// Advances only after the dialog has closed and the player unit is not in
    				// action ACT_STOP.
    				if (!dialogActive){
    					if (playerActor.action != ACT_STOP)
    						phase++;
    				}
    	    		// Once hideHud is set, hideHud2 is cleared in this step.
    	    		if (hideHud) hideHud2=false;
    				break;
    	    	case 14:
    				if (playerActor.action == 2){
    					phase++;
    				}
    				break;
    	    	case 15:
    				if (playerActor.action == 7){
    					phase++;
    					guideBlocked=false;
    				}
    				break;
    	    	case 16:
    				// Same advance test as step 8, but this step also records completion: it sets
    				// column 357 of the current level's stats, sets the unlock flag and saves that
    				// slot.
    				if (Unit.cachedUnit.linkedUnit == null)
    					if(playerActor.faction == BEE_SCOUT){
    						phase++;
    						playerStats[currentLevel3][357]=1;
    						featureOneUnlocked=true;
    						saveSlot(currentLevel3);
    						}
    				if(Unit.cachedUnit.groupId == Unit.queue[0]){
    	    			guideBlocked = true;
    	    		}
    				break;
    	    	case 17:{
    	        	// Final panel button; its release runs the same exit sequence as the help
    	        	// button below.
    	        	if (consumeTap(MAP_CLOUD1_X, MAP_CLOUD1_Y, MAP_CLOUD1_W, MAP_CLOUD1_H)){
    	        		buttonPressed2[0]=true;}
    	        	else {
    	        		if (dragActive){
    	        			buttonPressed2[0]=isDragInside(MAP_CLOUD1_X, MAP_CLOUD1_Y, MAP_CLOUD1_W, MAP_CLOUD1_H);
    	        		}
    	        	}

    	        	if (consumeReleaseIn(MAP_CLOUD1_X, MAP_CLOUD1_Y, MAP_CLOUD1_W, MAP_CLOUD1_H)){
    	        		buttonPressed2[1]=true; buttonPressed2[0]=false;
    	        		playClip(SONG_CURSOR_CONFIRM, SOUND_GAIN_NORMAL, false);}

    	        		}
    	    		if(buttonPressed2[1]){
    	    			// introDone stops all later painting, and phase becomes 18, which no case
    	    			// handles.
    	    			introDone=true;
    	    			buttonPressed2[1]=false;
    					phase++;
    					// The focus unit is moved to -1,-1 and put in phase 2 before level 43 is
    					// loaded.
    					Unit.focusUnit.posX = -1;
    					Unit.focusUnit.posY = -1;
    	                Unit.focusUnit.setPhase(2);
    	                setLevel(43);
    	                // Copies five stored values from stat columns 37 to 41 into the unit
    	                // cooldown timers; with currentLevel3 at 2, timer 0 gets
    	                // playerStats[2][37].
    	                for (int i = 0; i < 5; i++) {
    	                	Unit.cooldownTimers[i] = playerStats[currentLevel3][i+37];
    	                }
    	                Unit.mapTiles = Unit.collectStars(false);
    	                setGameState(1);
    					}

    	    		break;
    	    	}
    	    	// From step 2 onward a help button at 585,422 (224 by 62) ends the sequence early
    	    	// with the same press and release pattern.
    	    	if (phase>1){
    	    		if (consumeTap(585, 422, 224, 62)){
    	            	helpVisible = true;
    	            }
    				else {
    					if (dragActive){
    						helpVisible = isDragInside(585, 422, 224, 62);
    					}
    				}
    								
    				if (consumeReleaseIn(585, 422, 224, 62)){
    					buttonStates[3]=true;
    					helpVisible=false;
    					playClip(SONG_CURSOR_CONFIRM, SOUND_GAIN_NORMAL, false);
    				}
    							
    				// The early exit calls resetScene first and then saves completion like step
    				// 16, but it does not copy cooldown timers or collect stars as step 17 does.
    				if(buttonStates[3]){
    					resetScene();
    					Unit.focusUnit.posX = -1;
    					Unit.focusUnit.posY = -1;
    	                Unit.focusUnit.setPhase(2);
    	                setLevel(43);
    	                setGameState(1);
    	                buttonStates[3]=false;
    	                introDone=true;
    	                playerStats[currentLevel3][357]=1;
    	                featureOneUnlocked=true;
    	                saveSlot(currentLevel3);
    				}

    	    	} 
    			// General input runs after the step logic, so a button's release is handled by the
    			// switch above before handleInput sees the frame.
    			handleInput();
    		// A redraw request or a click consumed elsewhere drops both highlights, unless a
    		// dialog is open.
    		if ((needsRedraw2 || consumeClick())&& !dialogActive) {
    			buttonPressed2[0] = false;
                helpVisible = false;
            }
            
        }
        if (stage==2){
        	// After the exit, paint skips everything, including the help button and the overlay.
        	if (introDone) return;
        	updateAnimation();
            // The font size is saved here and restored after the switch, because several cases
            // change it.
            int font0 = sprites[SPR_FONT].getFontSize();
            {
        	// % binds tighter than <<, so tmr is (frameCount % 10) * 2, an even value from 0 to
        	// 18. blinkPhase flips whenever it is 0, and while blinkPhase is false tmr becomes 10
        	// - tmr; for example frameCount 13 gives 6, or 4 when flipped. The arrows add it to x
        	// and y so they bob diagonally.
        	int tmr=frameCount%10<< 1;
        	if (tmr==0){
        		blinkPhase=!blinkPhase;
        	}
        	if (!blinkPhase){
        		tmr=10-tmr;
        	}
            switch (phase){
            case 1:
				// Full-screen panel: frames 0 and 1 of the menu sprite, a toggle frame that
				// reflects the pressed highlight, and title and hint lines at y 40 and 445.
				sprites[SPR_MENU].paintFrame(screenGraphics, 0, 212, 30, 0, 0, 0);
				sprites[SPR_MENU].paintFrame(screenGraphics, 1, ALERT_CENTER_X - 168, ALERT_CENTER_Y - 236, 0, 0, 0);
				sprites[SPR_TOGGLES].paintFrame(screenGraphics, (buttonPressed2[0] ? 1 : 0),ALERT_CENTER_X, ALERT_CENTER_Y, 0, 0, 0);
				sprites[152].drawString(screenGraphics,getStringAt(VOLUME_TITLE), ALERT_CENTER_X, 40, VISUALEFFECTTEXT_JUSTIFY_CENTER);
				sprites[152].drawString(screenGraphics,getStringAt(VOLUME_HINT), ALERT_CENTER_X, 445, VISUALEFFECTTEXT_JUSTIFY_CENTER);
				sprites[SPR_MENU].frameWidth(0);
				Unit.label = getStringAt(VOLUME_LABEL);
                // The label is laid out at width ALERT_W - 70 = 330, then drawn at font size 30,
                // centred on 400,240.
                Unit.labelGlyphs = sprites[SPR_FONT].layoutGlyphs(Unit.label,  ALERT_W-70, false);
                   sprites[SPR_FONT].fontSize=30;
    	                sprites[SPR_FONT].drawGlyphs(screenGraphics, Unit.label, Unit.labelGlyphs, ALERT_CENTER_X, ALERT_CENTER_Y, 0, 9999, 3, -1);
            
        	break;
        	case 2:
        	    // The bubble appears only while the player's faction is 3. With no selection, the
        	    // marker is placed 50 px above the player; otherwise a caption-less bubble is
        	    // drawn 50 px right and 70 px lower.
        	    if (playerActor.faction == 3){
	                if (Unit.selection == null){
	                	activeLayer.sprite.x = playerActor.posX;
	                	activeLayer.sprite.y = playerActor.posY - 50;
	                	activeLayer.sprite.refreshPosition();
	                	drawBubble(309, 310, 300, 150);
	                }else{
	                	drawBubble(-1, 310, 300+50, 150+70);
	                }
        	    }
	                
	                	// The bobbing arrow (frame 8 of sprites[34]) sits 100 px left and 60 px
	                	// above slot A until the player's faction is 2.
	                	if(playerActor.faction != 2){
	                		sprites[34].paintFrame(screenGraphics, 8, actorSlotA.posX -100 + tmr, actorSlotA.posY - 60 + tmr, 0, 0, 0);
	                	}
        	      
        	    
	        break;
        	case 3:
        		// The attack hint shows only while the player unit is in action 2 and slot A's
        		// group is not first in the queue.
        		if (playerActor.action == 2 && actorSlotA.groupId != Unit.queue[0]){
        			activeLayer.sprite.x = playerActor.posX;
                	activeLayer.sprite.y = playerActor.posY - 50;
                	activeLayer.sprite.refreshPosition();
	                drawBubble(TITLE_ATTACK, BODY_ATTACK, 110, 70);
        		}
        		
        	    
	        
        	break;
        	case 4:
        	        if (Unit.selection == null){
        	        	activeLayer.sprite.x = playerActor.posX;
                    	activeLayer.sprite.y = playerActor.posY - 50;
                    	activeLayer.sprite.refreshPosition();
        	        	drawBubble(TITLE_ATTACK2, BODY_ATTACK2, 110, 70);
        	        }else{
        	        	drawBubble(-1, 316, 420, 220);
        	        }
        	        
        	    // The arrow on slot B is drawn during the whole step, whether or not the bubble
        	    // shows.
        	    sprites[34].paintFrame(screenGraphics, 8, actorSlotB.posX - 100 + tmr, actorSlotB.posY - 60 + tmr, 0,0, 0);
	        break;
        	case 5:
        		if (actorSlotB.groupId != Unit.queue[0]){
        			activeLayer.sprite.x = playerActor.posX;
                	activeLayer.sprite.y = playerActor.posY - 50;
                	activeLayer.sprite.refreshPosition();
	                drawBubble(TITLE_FIELD, BODY_FIELD, 220, 30);
        		}
        	
        		
        		
	        break;
        	case 6:
	        
        	if (!hideHud){
	        	// Bubble centred across the 800 px width and then moved 200 px left, 5 px above
	        	// the 480 px bottom edge; with cursorCol 300 and cursorRow 100, x is 50 and y is
	        	// 375.
	        	drawBubble(-1, BODY_SUCCESS, (800 - cursorCol) / 2-200, 480  - cursorRow - 5);
	        }

        	// The controls bubble sits 10 px from the right edge and is vertically centred. It
        	// appears only when all audio and choice state is idle, and aimingActive is set on
        	// each frame it is drawn.
        	if (audioPanY == audioPanX && audioEndTime == 0 && !choiceA && !choiceB){
	        	drawBubble(TITLE_CONTROLS, BODY_CONTROLS, 800  - cursorCol -10, (480  - cursorRow)/2);
	        	aimingActive = true;
        		}
	        	
        		
        	break;
        	case 7:
        	if(playerActor.faction == FACT_PLAYLIB){
        	                
        	drawBubble(-1, SUBMENU_NAME, 100, 10);
        	}
        	break;
        	case 8:
        		// The portal hint follows the cached unit, not the player, and is hidden once
        		// guideBlocked is set by the update switch.
        		if (Unit.cachedUnit.groupId != Unit.queue[0] && !guideBlocked){
        			activeLayer.sprite.x = Unit.cachedUnit.posX;
                	activeLayer.sprite.y = Unit.cachedUnit.posY - 50;
                	activeLayer.sprite.refreshPosition();
        			drawBubble(PORTAL_TITLE  , PORTAL_BODY, 210, 130);
        			
        		}

	        
        	break;
        	case 9:
        		if (playerActor.action == 1){
        			sprites[34].paintFrame(screenGraphics, 8, actorSlotB.posX - 100 + tmr, actorSlotB.posY - 60 + tmr, 0, 0, 0);
			        if (Unit.selection == null){
			        	activeLayer.sprite.x = playerActor.posX;
	                	activeLayer.sprite.y = playerActor.posY - 50;
	                	activeLayer.sprite.refreshPosition();
				        drawBubble(-1, 324, 520-110, 320-80);
			        }else{
			        	drawBubble(-1, BUTTON_BODY, 380, 210);
			        }
		        }
        	break;
        	case 10:
        		// Slot D gets one of two hints depending on whether its faction is 16, with the
        		// marker 20 px or Unit.heightOffset above it.
        		if (actorSlotD.faction != 16){
        			activeLayer.sprite.x = actorSlotD.posX;
                	activeLayer.sprite.y = actorSlotD.posY - 20;
                	activeLayer.sprite.refreshPosition();
        		drawBubble(EASY_TITLE, EASY_BODY, 15, 180);
        		}
				else {
					activeLayer.sprite.x = actorSlotD.posX;
                	activeLayer.sprite.y = actorSlotD.posY - Unit.heightOffset;
                	activeLayer.sprite.refreshPosition();
        			drawBubble(ATTACKUP_TITLE, ATTACKUP_BODY, 300, 30);
        		}
        		
        	break;
        	case 11:
        		// Button row y, matching the hit box test in update case 11 except for its 8 px
        		// offset.
        		timer = (180 + cursorRow - 20);
        			drawBubble(EFFECT_TITLE, EFFECT_BODY, 15, 180);
        			// Frame 7, or 8 while pressed, is the button; its hint text is centred at x
        			// 178, 23 px below the frame's y.
        			sprites[SPR_MENU].paintFrame(screenGraphics, 7+ (buttonPressed2[0] ? 1 : 0) ,100, timer, 0, 0, 0);
        			sprites[152].drawString(screenGraphics, getStringAt(EFFECT_HINT), 178, timer + 23, VISUALEFFECTTEXT_JUSTIFY_CENTER);
        			
        		
        	break;
        	case 12:
        		if (actorSlotB.groupId != Unit.queue[0]){
        			activeLayer.sprite.x = playerActor.posX;
                	activeLayer.sprite.y = playerActor.posY - 50;
                	activeLayer.sprite.refreshPosition();
        		drawBubble(EATING_TITLE, EATING_BODY, 400, 90);
        		}
        	break;
        	case 13:
        		if (!hideHud){
	        	drawBubble(-1, MANUAL_INITIAL, (800 - cursorCol) / 2-200, 480  - cursorRow - 5);
        	}
        		// Without the choice checks of step 6, this bubble depends only on the pan values
        		// and the audio end time.
        		if (audioPanY == audioPanX && audioEndTime == 0)
        			drawBubble(MANUAL_TITLE, MANUAL_BODY, 800  - cursorCol -10, (480  - cursorRow)/2);
	        break;
        	case 14:
        		if (Unit.selection == null){
        			activeLayer.sprite.x = playerActor.posX;
                	activeLayer.sprite.y = playerActor.posY - 50;
                	activeLayer.sprite.refreshPosition();
	        	drawBubble(GUARD_TITLE, 333, 300, 10);
        		}else{
	        		drawBubble(-1, GUARD_BODY, 350, 15);
        		}
        		// In this step the arrow uses frame 7, sits to the right of slot C and bobs up and
        		// right instead of down and right.
        		sprites[34].paintFrame(screenGraphics, 7, actorSlotC.posX + 45 + tmr, actorSlotC.posY -70 - tmr, 0,0, 0);
	        break;
        	case 15:
        		if (playerActor.action == 2 && actorSlotC.groupId != Unit.queue[0]){
        			activeLayer.sprite.x = playerActor.posX;
                	activeLayer.sprite.y = playerActor.posY - 50;
                	activeLayer.sprite.refreshPosition();
                	drawBubble(SUPPORT_TITLE, SUPPORT_BODY, 165, 90);
        		}
        		
        	break;
        	case 16:
        		if (Unit.cachedUnit.groupId != Unit.queue[0] && !guideBlocked){
        			activeLayer.sprite.x = Unit.cachedUnit.posX;
                	activeLayer.sprite.y = Unit.cachedUnit.posY - 50;
                	activeLayer.sprite.refreshPosition();
	        	drawBubble(PORTAL2_TITLE, PORTAL2_BODY, 210, 130);
        		}
    	    	
	        break;
        	case 17:
					sprites[SPR_MENU].paintFrame(screenGraphics, 0, 212, 30, 0, 0, 0);
					sprites[SPR_MENU].paintFrame(screenGraphics, 1, ALERT_CENTER_X - 168, ALERT_CENTER_Y - 236, 0, 0, 0);
					sprites[SPR_TOGGLES].paintFrame(screenGraphics, (buttonPressed2[0] ? 1 : 0),ALERT_CENTER_X, ALERT_CENTER_Y, 0, 0, 0);
					sprites[152].drawString(screenGraphics,getStringAt(GRAPHICS_TITLE), ALERT_CENTER_X, 40, VISUALEFFECTTEXT_JUSTIFY_CENTER);
					sprites[152].drawString(screenGraphics,getStringAt(GRAPHICS_HINT), ALERT_CENTER_X, 445, VISUALEFFECTTEXT_JUSTIFY_CENTER);
					sprites[SPR_MENU].frameWidth(0);
					Unit.label = getStringAt(GRAPHICS_LABEL);
                    sprites[SPR_FONT].fontSize=30;
                    // Unlike case 1, the label is wrapped with drawWrappedText at width 330 and a
                    // 25 px line height.
                    drawWrappedText(Unit.label, sprites[SPR_FONT], 0, ALERT_CENTER_X, ALERT_CENTER_Y, ALERT_W-70, 25, VISUALEFFECTTEXT_JUSTIFY_CENTER);
	        break;
            }
        	}

    	    	// Restored after the switch, because cases 1 and 17 set the font size to 30.
    	    	sprites[SPR_FONT].fontSize=font0;
    			if (phase > 1){
    				// Help button frame 17, or 18 while pressed, with its label centred at
    				// 697,453; it is drawn only where update case handling accepts it, phase above
    				// 1.
    				sprites[SPR_MENU].paintFrame(screenGraphics, HELP_BUTTON + (helpVisible ? 1 : 0),600, 430, 0, 0, 0);
    				sprites[152].drawString(screenGraphics, getStringAt(HELP_LABEL),697, 480-27, VISUALEFFECTTEXT_JUSTIFY_CENTER);
    			}
        
	    	// Stage 5 sets this flag, and then every frame ends with a half-transparent dark fill
	    	// (alpha 0x80) over the whole 800 by 480 area.
	    	if (exitRequested){
				fillPixels(0x80222222);
	    		drawTiledRect(screenGraphics, 0, 0, 800, 480);
	    	}

            
        }
        if(stage==3){
        	 
        	// Leaving while the overlay is up keeps the scene, so stage 4 can hide the overlay and
        	// resume without running stage 0 again.
        	if (!exitRequested) resetScene();
        }
        if(stage==4){
        	exitRequested=false;
        }
        if(stage==5){
        	exitRequested=true;
        }
    }

    /**
     * Releases every actor reference and the marker and clears the HUD and dialog flags; after
     * this, stages 1 and 2 need stage 0 again.
     */
    private static void resetScene(){
    	resetLevel();
    	Unit.selection = null;
        playerActor = null;
        actorSlotA = null;
        actorSlotB = null;
        actorSlotC = null;
        actorSlotD = null;
        activeLayer = null;
        aimingActive = false;
        hideHud2 = false;
        dialogActive = false;
    }

    /**
     * A negative caption draws the body only. The bubble uses frame 13 at the size measured in
     * stage 0; only in phase 7 with screenState 42 it uses frame 14 and that frame's own size.
     */
    private static void drawBubble(int caption, int body, int x, int y){
    	int font0=sprites[SPR_FONT].getFontSize();
    	int w,h;

    	w = cursorCol;
    	h = cursorRow;
        if (phase==7 && screenState == 42){
        	sprites[SPR_MENU].paintFrame(screenGraphics, 14, x, y, 0, 0, 0);
        	w = sprites[SPR_MENU].frameWidth(14);
	        h = sprites[SPR_MENU].frameHeight(14);}else{
	        sprites[SPR_MENU].paintFrame(screenGraphics, 13, x, y, 0, 0, 0);
	    }
    	// Bubble text is always drawn at font size 25, and the caller's size is restored at the
    	// end.
    	sprites[SPR_FONT].fontSize=25;
    	int xt, yt;
        // Text is centred horizontally at x + w/2, and without a caption the body is centred
        // vertically at y + h/2.
        xt = x + w / 2;
        yt = y + h / 2;
        // With a caption, the caption sits at y + 17 and the body is centred in the remaining
        // height; y 70 with h 100 gives 70 + 17 + 41 = 128. In phase 11 of screenState 44, 10 px
        // less height is used.
        if (caption>=0){
            sprites[SPR_FONT].drawString(screenGraphics, getStringAt(caption), xt, y + 17, VISUALEFFECTTEXT_JUSTIFY_CENTER);
        	if((screenState==44 && phase==11)){
        		yt=y+17+(h-10-17)/2;
        	}else{ 
        		yt=y+17+(h-17)/2;
        	}
        } 
	        
	    // The body wraps at the bubble width minus ALERT_TEXT/5, which is 20 px, with a 25 px line
	    // height.
	    drawWrappedText(getStringAt(body), sprites[SPR_FONT], 0, xt, yt, w - ALERT_TEXT/5, 25, VISUALEFFECTTEXT_JUSTIFY_CENTER);
	    
	    
	    

        sprites[SPR_FONT].fontSize=font0;
	}
}
