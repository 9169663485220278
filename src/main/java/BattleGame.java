/*
 * Runs one fighting match for a MIDP game. updateGame advances a scene machine (walk-on, start,
 * round, KO, result) once per tick: it moves the two Actors in players, resolves melee through
 * resolveAttack and effect hits through checkHits, and ends rounds through checkRoundEnd.
 * paintScene then queues actors, effects, transient sprites and the HUD into SpriteManager in
 * world coordinates, and drawIntro and drawResult, called while painting, advance a shared frame
 * counter and request the next scene or GameScreen state. A separate roster path (enterScene,
 * updateFighter) walks five fighters across the screen one at a time. The class also reads byte
 * tables from /dat, recolors PNG palettes and rewrites their CRC-32 before decoding, and saves or
 * loads a single record in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * 战斗场景：负责战斗的逻辑运算与绘制
 */
public final class BattleGame
{
	/**
	 * Scene codes held in scene, nextScene and prevScene; updateGame and paintScene switch on
	 * them.
	 */
	public static final byte SCENE_INIT = 0;
    public static final byte SCENE_START = 1;
    public static final byte SCENE_ROUND = 2;
    public static final byte SCENE_RESULT = 3;
    public static final byte SCENE_PAUSE = 4;
    public static final byte SCENE_PREPARE = 6;
    public static final byte SCENE_KO = 7;
    public static final byte SCENE_OVER = 8;
    public static final byte SCENE_BONUS = 9;

    GameScreen game;
	static Random random=new Random();

    static int difficulty = 1;
	/**
	 * Slot 0 is driven by keys through handleKey and handleMoveInput; slot 1 by think, which is
	 * given slot 0 as its target.
	 */
	static Actor players[] = new Actor[2];
	/**
	 * The scene updated this tick. requestScene writes only nextScene, and updateGame copies it
	 * here at the start of its next call, keeping the old value in prevScene, so a request made
	 * during a tick takes effect on the following tick.
	 */
	static byte scene = SCENE_INIT;
    static byte nextScene = SCENE_INIT;
    static byte prevScene = SCENE_INIT;
	
	//timer
	static int timer;
	
	/**
	 * Static so the static effect helpers can read view.attackTimer; each new BattleGame replaces
	 * it.
	 */
	static BattleView view;
	
	/**存档数据**/
	static int[][] saveData = new int[5][1];
	static {
		// All five saveData slots start at 1 and keep that value until loadRecord reads stored
		// ints over them.
		saveData[0][0] = 1;
		saveData[1][0] = 1;
		for (int i = 0; i < 5; i++)
			saveData[i][0] = 1;
	}
	/**
	 * Opened by openRecordStore at the start of save and loadRecord, and closed again by each of
	 * them.
	 */
	RecordStore recordStore;
	
	public BattleGame()
	{
        game = GameScreen.instance;
        // drawHud and the floor checks use 176 and 220 as literals, so these sizes have to change
        // together with them.
        view = new BattleView(176, 220, this);
	}

	/**
	 * Called every ROUND tick after attacks are resolved. If either health is at or below 0,
	 * SCENE_KO is requested at once, view.shakeFrames is set to 10 and vibrationTime to 200.
	 * Otherwise the round ends only when the timer has run out and both fighters are at y 190.
	 * Higher health wins; equal health, a double knockout included, counts for players[1]. The
	 * next updateGame leaves SCENE_ROUND, so roundWins grows once per round.
	 */
	public void checkRoundEnd()
	{
		if (players[0].health <= 0 || players[1].health <= 0)
		{
			requestScene(SCENE_KO);
			view.shakeFrames = 10;
			GameMIDlet.vibrationTime = 200;
			if(players[0].health > players[1].health) players[0].roundWins++;
			else players[1].roundWins++;
			return;
		}
		
		// A fighter at any y other than 220 - 30 keeps the round open past the time limit;
		// SCENE_KO waits for the same value.
		if(timer > 0 || players[0].y != 220 - 30 
                || players[1].y != 220 - 30) return;

		// Velocities are cleared before the result states are set, so neither fighter keeps moving
		// during the result.
		players[0].velocityX = 0;
		players[0].velocityY = 0;
		players[1].velocityX = 0;
		players[1].velocityY = 0;

		// The higher-health fighter gets state 18 and the other 20; on a tie players[1] gets 18.
		if(players[0].health > players[1].health)
		{
			players[0].setState((byte)18);
			players[1].setState((byte)20);
		}else
		{
			players[1].setState((byte)18);
			players[0].setState((byte)20);
		}
		
		if(players[0].health > players[1].health)
			players[0].roundWins++;
		else
			players[1].roundWins++;
		
		requestScene(SCENE_RESULT);
	}

	/**
	 * Roster setup, one step per call: 0 empties the image slots and all three lists, 1 builds the
	 * five fighters and gives each its normal image, and 2 places them off screen for
	 * updateFighter. Step 1 must run before step 2, because fighters starts out holding nulls.
	 */
	public void enterScene(int scene)
	{
		switch(scene)
		{
            case 0:
            	SpriteManager.clearAllImageSlots();
                sprites.removeAllElements();
                hitEffects.removeAllElements();
                projectiles.removeAllElements();
                System.gc();
			break;
                
            case 1:
            	for(int i = 0; i < fighters.length; i++){
            		fighters[i] = new Actor(this,i,0);
                    setPlayerSprite(fighters[i],0);
                }
                break;

            case 2:
            	// 偶数号从左侧入场，奇数号从右侧入场
            	for(int i = 0; i < fighters.length; i++){
            		// Odd-numbered fighters are flipped and start 10 px past screenWidth; even
            		// ones start at x -40. Both stand at screenHeight - 30.
            		fighters[i].flipped = i % 2 != 0;
            		if(i % 2 == 0)
            			fighters[i].x = -40;
            		else
            			fighters[i].x = view.screenWidth + 10;
            		fighters[i].y = view.screenHeight - 30;
            	}
                break;

            default:
                break;
		}
	}

	/**
	 * Moves the roster walk-on to its next subStep. updateFighter calls it when a walk-in ends;
	 * steps 1 and 2 are not left by updateFighter itself and wait for this call.
	 */
	public void advanceStage()
	{
		subStep++;
	}
	
	/**
	 * One tick of the roster display for fighters[fighterIndex]. The portrait slides in over five
	 * ticks while subStep is held at -1. The fighter then walks in (step 0), holds states 28 and
	 * 18 (steps 1 and 2), and walks out the far side (step 3) while the portrait moves away. Once
	 * the fighter is 60 px past the edge, the counters reset for the next index, and after index 4
	 * GameScreen goes to the title state.
	 */
	public void updateFighter()
	{
		// fighterIndex must be 0 to 4 to index this table and fighters.
		byte portraitImage = (new byte[] {53, 54, 55, 56, 57})[fighterIndex];
		// Each portraitSlide step moves the portrait 28 px left. Slide 0 puts it at scrollX +
		// screenWidth + 140; slide 5 puts it at scrollX + screenWidth.
		int portraitX = view.scrollX + view.screenWidth + 140 - portraitSlide * 28;
		
		SpriteManager.addImageSprite(portraitImage, portraitX, view.scrollY, 24, (byte)0, 11);

		// Setting subStep to -1 on each sliding tick keeps the fighter switch idle until the
		// portrait has arrived; the first tick after that moves subStep to 0.
		if(portraitSlide < 5)
		{
			portraitSlide++;
			subStep = -1;
		}
		else
		{
			if(subStep == -1)
				subStep = 0;
			// During the walk-out the portrait keeps moving left by two slide steps, 56 px, per
			// tick.
			if(subStep == 3)
				portraitSlide += 2;
		}
		
		
		if(subStep != 3)
		{
            byte[][] nameRects = 
            {
				{0, 0, 52, 31},
				{0, 31, 52, 29},
				{0, 60, 100, 28},
				{0, 89, 76, 28},
				{0, 117, 76, 30}
			};
			// Name plate x is scrollX - 100 - nameSlide * 50. That is -100 at nameSlide 0, then
			// -50 and 0 as nameSlide counts down to -2, where it stops. It moves only once subStep
			// is above 0, and it is not drawn in step 3.
			SpriteManager.addImageFromBytes((byte)40, view.scrollX - 100 - nameSlide * 50, view.scrollY, nameRects[fighterIndex], 20, (byte) 0, 11);
			
			if((subStep > 0) && (nameSlide > -2))
				nameSlide--;
		}
		
		moveEffects(hitEffects);

		Actor fighter = fighters[fighterIndex];

        switch(subStep)
        {
            default:
                break;

            case 0:
            	// The state check starts the walk only once: setState and the triple speed are
            	// applied on the first tick, so the animation is not restarted on every tick.
            	if(fighter.state != 13)
                {
            		fighter.setState((byte)13);
                	if(fighter.flipped)
                		fighter.velocityX = -fighter.speed * 3;
                    else
                    	fighter.velocityX = fighter.speed * 3;
                }
            	// A flipped fighter stops 20 px inside the right edge; an unflipped one stops at x
            	// 20.
            	if(fighter.flipped)
            	{
            		if(fighter.x <= view.screenWidth - 20)
                    {
                        fighter.velocityX = 0;
                        advanceStage();
                    }
            	}
            	else if(fighter.x >= 20)
                {
            		fighter.velocityX = 0;
                    advanceStage();
                }
                break;

            case 1:
                fighter.setState((byte)28);
                break;

            case 2:
                fighter.setState((byte)18);
                break;

            case 3:
            	// After step 2 the state is 18, not 13, so the walk restarts here at the same
            	// speed and in the same direction, which carries the fighter across the screen and
            	// out the other side.
            	if(fighter.state != 13)
                {
            		fighter.setState((byte)13);
                	if(fighter.flipped)
                		fighter.velocityX = -fighter.speed * 3;
                    else
                    	fighter.velocityX = fighter.speed * 3;
                }
            	
            	if(fighter.flipped)
            	{
            		if(fighter.x <= -60)
	                {
	                    subStep = 0;
	                    portraitSlide = 0;
	                    nameSlide = 0;
	                    // The pre-increment makes finishing fighter 4 produce index 5, which hands
	                    // control to the title state.
	                    if(++fighterIndex == 5)
	                        GameScreen.changeState(GameScreen.STATE_TITLE);
	                }
            	}else if(fighter.x >= (view.screenWidth + 60))
                {
                    subStep = 0;
                    portraitSlide = 0;
                    nameSlide = 0;
                    if(++fighterIndex == 5)
                        GameScreen.changeState(GameScreen.STATE_TITLE);
                }
                break;
        }
	}

	/**
	 * Battle loading, one step per call: 0 clears the image slots and lists, 1 builds both Actors
	 * from game.playerChars and assigns their images, and 2 starts round 0 through resetRound,
	 * which needs the players built in step 1.
	 */
	public void loadBattle(int step)
	{
		switch(step)
		{
			case 0:
				SpriteManager.clearAllImageSlots();
				sprites.removeAllElements();
				hitEffects.removeAllElements();
				projectiles.removeAllElements();
				break;

			case 1:
				for(int i = 0; i < 2; i++)
					players[i] = new Actor(this, game.playerChars[i], i);
				loadPlayerSprites();
				break;

			case 2:
				roundIndex = 0;
				resetRound();
				break;

			default:
				break;
		}
	}

	public void loadPlayerSprites()
	{
		// players[0] takes game.colorMode; players[1] is given mode 0.
		setPlayerSprite(players[0], game.colorMode);
		if(players[1].characterType == players[0].characterType)
			setPlayerSprite(players[1], 0);
		else
			setPlayerSprite(players[1], 0);
	}

	/**
	 * Only mode 0 sets anything. imageIndex is picked from the five normal images by
	 * characterType, which must be 0 to 4, and SpriteManager.getImage is called for it. Any other
	 * mode leaves imageIndex as it was.
	 */
	private void setPlayerSprite(Actor actor, int colorMode)
	{
		byte[] normalImages = {45, 46, 47, 48, 49};
		byte[] altImages = {75, 76, 77, 78, 79};

		switch(colorMode)
		{
			case 0:
				actor.imageIndex = normalImages[actor.characterType];
				SpriteManager.getImage(actor.imageIndex);
				break;

			default:
				break;
		}
	}

	/**
	 * Only SCENE_ROUND with time left reacts. Every key first goes to players[0].handleKey, so the
	 * soft keys also reach the fighter. After that, the right soft key opens the fight menu, and
	 * the left one stops all MIDI and pauses.
	 */
	public void keyPressed(int key)
	{
		switch(scene)
		{
			case SCENE_ROUND:
				if(timer <= 0)
					return;
				players[0].handleKey(key);
				switch(key)
				{
					case GameScreen.KEY_SOFT_RIGHT:
						GameScreen.changeState(GameScreen.STATE_FIGHT_MENU);
						return;

					case GameScreen.KEY_SOFT_LEFT:
						MidiPlayer.stopAll();
						GameScreen.changeState(GameScreen.STATE_PAUSED);
						return;

					default:
						return;
				}

			default:
				break;
		}
	}

	public void keyReleased(int key)
	{
		// Runs for any released key and in any scene.
		players[0].resetMovement();
	}

	/**
	 * Applies one melee hit from attacker to defender. A hit needs a non-zero attack box width, a
	 * defender whose invincibleTimer is 0, and overlapping boxes given as x, y, width, height.
	 * hitType is passed to takeHit and is picked from the attacker's state, characterType and
	 * sometimes its frame; combinations not listed stay 0. Both fighters then gain power (defender
	 * 7, attacker 5). Example: character 2 in state 28 on frame 35 gives hitType 2.
	 */
	public void resolveAttack(Actor defender, Actor attacker)
	{
		if(attacker.attackBox[2] != 0 && defender.invincibleTimer == 0
				&& SpriteManager.rectsOverlap(defender.bodyBox[0], defender.bodyBox[1], defender.bodyBox[2], defender.bodyBox[3],
						attacker.attackBox[0], attacker.attackBox[1], attacker.attackBox[2], attacker.attackBox[3]))
		{
			int hitType = 0;

			switch(attacker.state)
			{
				// Every state 8 hit sets hitTimer 3; character 4 uses hitType 1 only on frame 38.
				case 8:
					switch(attacker.characterType)
					{
						case 0:
							hitType = 3;
							break;
						case 1:
							hitType = 3;
							break;
						case 2:
							hitType = 3;
							break;
						case 3:
							hitType = 7;
							break;
						case 4:
							switch(attacker.frame)
							{
								case 38:
									hitType = 1;
									break;
								default:
									hitType = 4;
									break;
							}
							break;
						default:
							break;
					}
					view.hitTimer = 3;
					break;

				case 9:
					switch(attacker.characterType)
					{
						case 0:
							// When defender.canDodge() is true, the attacker goes to state 14 with
							// velocityY -12 and velocityX twice its speed, pointing away from its
							// facing. This break leaves only the character switch, so takeHit
							// below still runs, with hitType 0.
							if(defender.canDodge())
							{
								attacker.setState((byte)14);
								attacker.velocityX = 2 * (attacker.flipped ? attacker.speed : -attacker.speed);
								attacker.velocityY = -12;
								view.hitTimer = 3;
								break;
							}
							// The throw holds the attacker in state 26 with ignoreCollision set
							// and drawPriority 201; hitTimer becomes 0 and flashTimer 5.
							attacker.setState((byte)26);
							attacker.ignoreCollision = true;
							attacker.drawPriority = 201;
							hitType = 10;
							// The defender is pinned to the attacker. Unflipped, x = attacker.x +
							// attacker.width - 10 - defender.width / 2; flipped, x = attacker.x +
							// 10 - defender.width / 2; y is 10 above. Example: attacker at 50 with
							// width 40 and a defender of width 30, unflipped, gives 50 + 40 - 10 -
							// 15 = 65.
							defender.x = attacker.x + (attacker.flipped ? 10 - defender.width / 2 : attacker.width - 10 - defender.width / 2);
							defender.y = attacker.y - 10;
							view.hitTimer = 0;
							view.flashTimer = 5;
							break;
						case 1:
							switch(attacker.frame)
							{
								case 50:
								case 51:
									hitType = 1;
									break;
								default:
									hitType = 4;
									break;
							}
							break;
						case 2:
							hitType = 2;
							break;
						case 3:
							hitType = 4;
							break;
						case 4:
							hitType = 9;
							view.hitTimer = 3;
							break;
						default:
							break;
					}
					break;

				case 10:
					switch(attacker.characterType)
					{
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
							// Same dodge rule as the state 9 grab, for all five characters;
							// otherwise the attacker enters state 28. The hitTimer 3 after this
							// switch always runs and overrides the 0 set here, and hitType stays 0
							// in this state.
							if(defender.canDodge())
							{
								attacker.setState((byte)14);
								attacker.velocityX = 2 * (attacker.flipped ? attacker.speed : -attacker.speed);
								attacker.velocityY = -12;
								view.hitTimer = 3;
								break;
							}
							attacker.setState((byte)28);
							attacker.drawPriority = 201;
							view.hitTimer = 0;
							view.flashTimer = 5;
							break;
						default:
							break;
					}
					view.hitTimer = 3;
					break;

				case 17:
					switch(attacker.characterType)
					{
						case 0:
							hitType = 3;
							break;
						case 1:
							hitType = 2;
							break;
						case 2:
							hitType = 3;
							break;
						case 3:
							hitType = 7;
							break;
						case 4:
							hitType = 1;
							break;
						default:
							break;
					}
					break;

				case 28:
					switch(attacker.characterType)
					{
						case 0:
							switch(attacker.frame)
							{
								case 22:
								case 45:
								case 46:
									hitType = 7;
									break;
								default:
									hitType = 3;
									break;
							}
							break;
						case 1:
							switch(attacker.frame)
							{
								case 28:
								case 30:
									hitType = 7;
									break;
								default:
									hitType = 3;
									break;
							}
							break;
						case 2:
							switch(attacker.frame)
							{
								case 22:
								case 40:
								case 41:
									hitType = 11;
									break;
								case 34:
								case 35:
								case 36:
								case 37:
								case 38:
								case 39:
									hitType = 2;
									break;
								default:
									hitType = 4;
									break;
							}
							break;
						case 3:
							switch(attacker.frame)
							{
								case 13:
								case 14:
									hitType = 7;
									break;
								default:
									hitType = 4;
									break;
							}
							break;
						case 4:
							switch(attacker.frame)
							{
								case 4:
									hitType = 2;
									break;
								default:
									hitType = 3;
									break;
							}
							break;
						default:
							break;
					}
					break;

				default:
					break;
			}

			// strength is the value updateGame set this tick from the attacker's state and
			// bonusTimer.
			defender.takeHit(attacker.strength, hitType);
			defender.addPower(7);
			attacker.addPower(5);

			// Chaining frames differ per character; character 0, for example, chains on frames 18,
			// 22 and 27. An attacker in state 10 never chains.
			switch(attacker.characterType)
			{
				case 0:
					if(attacker.state != 10 && (attacker.frame == 18 || attacker.frame == 22 || attacker.frame == 27))
						attacker.nextAttack();
					break;
				case 1:
					if(attacker.state != 10 && (attacker.frame == 19 || attacker.frame == 22 || attacker.frame == 25))
						attacker.nextAttack();
					break;
				case 2:
					if(attacker.state != 10 && (attacker.frame == 19 || attacker.frame == 22 || attacker.frame == 26))
						attacker.nextAttack();
					break;
				case 3:
					if(attacker.state != 10 && (attacker.frame == 20 || attacker.frame == 23 || attacker.frame == 26))
						attacker.nextAttack();
					break;
				case 4:
					if(attacker.state != 10 && (attacker.frame == 23 || attacker.frame == 28 || attacker.frame == 33))
						attacker.nextAttack();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Effect hits, separate from melee. hitEffects entries can hit only players[1] and projectiles
	 * entries only players[0], and each list is skipped while its target's invincibleTimer is
	 * non-zero. An overlapping entry deals effect[6] with hitType 6. Entries with a non-zero type
	 * are then marked spent in slot 9 and never hit again; type 0 entries stay live and can hit on
	 * every tick they overlap. As in melee, the hit fighter gains 7 power and the other 5.
	 */
	public void checkHits()
	{
		if(players[1].invincibleTimer == 0)
		{
			for(int i = hitEffects.size() - 1; i >= 0; i--)
			{
				int[] effect = (int[])hitEffects.elementAt(i);
				if(effect[9] != 1 && SpriteManager.rectsOverlap(effect[0], effect[1], effect[4], effect[5],
						players[1].bodyBox[0], players[1].bodyBox[1], players[1].bodyBox[2], players[1].bodyBox[3]))
				{
					players[1].takeHit(effect[6], 6);
					if(effect[7] != 0)
						effect[9] = 1;
					players[0].addPower(5);
					players[1].addPower(7);
				}
			}
		}

		if(players[0].invincibleTimer == 0)
		{
			for(int i = projectiles.size() - 1; i >= 0; i--)
			{
				int[] effect = (int[])projectiles.elementAt(i);
				if(effect[9] != 1 && SpriteManager.rectsOverlap(effect[0], effect[1], effect[4], effect[5],
						players[0].bodyBox[0], players[0].bodyBox[1], players[0].bodyBox[2], players[0].bodyBox[3]))
				{
					players[0].takeHit(effect[6], 6);
					if(effect[7] != 0)
						effect[9] = 1;
					players[0].addPower(7);
					players[1].addPower(5);
				}
			}
		}
	}

    /**
     * Lists of int[10] records built by addEffect; checkHits fixes which fighter each list can
     * hit.
     */
    static Vector hitEffects = new Vector();
    static Vector projectiles = new Vector();

    static final int PLAYER_COUNT = 2;
    /**
     * Roster display state read by updateFighter: the shown fighter, its walk-on step, and the
     * portrait and name slide counters.
     */
    public int fighterIndex;
    public int subStep;
    public int portraitSlide;
    public int nameSlide;
    /**
     * Tick counter shared by drawIntro and drawResult; requestScene sets it to 0, so each scene
     * counts from 0.
     */
    static byte frame = 0;
    /**
     * Reads a whole PNG from /images/, named by SpriteManager.IMAGE_NAMES, recolors its palette
     * with recolorTable[paletteIndex], then decodes it. Any failure returns null, including a
     * missing resource, since getResourceAsStream then returns null.
     */
    private static Image loadImage(int index, int paletteIndex)
    {
  	  try
  	  {
  	      InputStream input = "".getClass().getResourceAsStream("/images/" + SpriteManager.IMAGE_NAMES[index] + ".png");
  	      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  	      int i=0;
  	      while ((i=input.read()) != -1)
  	      {
  	        buffer.write((byte)i);
  	      }
  	      
  	      byte[] data = buffer.toByteArray();
  	      
  	      recolorPng(data, paletteIndex);
  	      
  	      return Image.createImage(data, 0, data.length);
  	  }
  	  catch(Exception e)
  	  { 
  		  return null;
  	  }
    }
    
    public static final byte SIDE_LEFT = 0;
    public static final byte SIDE_RIGHT = 1;
    
    
    /**
     * Queues an effect as an int[10]: 0 x, 1 y, 2 direction (0 left, 1 right), 3 speed per tick, 4
     * width, 5 height, 6 damage, 7 type, 8 age in ticks, 9 spent flag. Age and flag start at 0.
     */
    public static void addEffect(int x, int y, int direction, int speed, int width, int height, int damage, int effectType, Vector vEffects)
    {
        int[] effect = new int[10];
        
        effect[0] = x;
        effect[1] = y;
        effect[2] = direction;
        effect[3] = speed;
        effect[4] = width;
        effect[5] = height;
        effect[6] = damage;
        effect[7] = effectType;
        effect[8] = 0;
        effect[9] = 0;
        
        vEffects.addElement(effect);
    }
    
    /**
     * Moves every effect one step. Type 0 follows a 13-step script indexed by age: x changes by
     * stepLeft (direction 0) or stepRight, y by stepY, and the box takes that step's size; from
     * age 13 on it stops changing. Other types move speed px left (direction 0) or right (1), and
     * any other direction stays put. Example: type 0, direction 1, age 4 moves x by -2 and y by 1
     * and becomes 47 by 27.
     */
    public static final void moveEffects(Vector vEffects)
    {
      for(int i = vEffects.size() - 1; i >= 0; i--)
      {
        int[] effect = (int[])vEffects.elementAt(i);
        
        switch(effect[7])
        {
          case 0:
            byte[] stepRight = { 0, 3, -3, 2, -2, 8, 3, 4, 4, 7, 6, 6, 7 };
            byte[] stepLeft = { 0, -8, -11, -9, -15, -7, -5, -2, -2, -5, 0, -1, -1 };
            byte[] stepY = { 0, 0, 1, 0, 1, 0, 0, -2, 0, -1, 0, -3, -10 };
            byte[] widths = { 4, 9, 23, 30, 47, 46, 48, 46, 44, 42, 36, 31, 25 };
            short[] heights = { 4, 9, 13, 19, 27, 26, 29, 29, 30, 29, 29, 27, 19 };
            
            if(effect[8] < stepRight.length)
            {
              effect[0] += effect[2] == 0 ? stepLeft[effect[8]] : stepRight[effect[8]];
              effect[1] += stepY[effect[8]];
              effect[4] = widths[effect[8]];
              effect[5] = heights[effect[8]];
            }
            break;
            
          default:
            switch(effect[2])
            {
            	case 0:
                  effect[0] -= effect[3];
                  break;
                  
                case 1:
                  effect[0] += effect[3];
                  break;
            }
            break;
        }
      }
    }

    /**
     * Called from paintScene for both lists; aging and removal are done by expireEffects.
     */
    public static final void updateEffects(Vector vEffects)
    {
      int top = 400;
      int size = vEffects.size();
      
      for(int i = 0; i < size; i++)
      {
        int effectType = ((int[])vEffects.elementAt(i))[7];
      }
      
      expireEffects(vEffects);
    }
    
    /**
     * Ages every effect by one tick and removes it at the end of its life: type 0 at age 13, the
     * length of its script; type 1 at 6; any other type at 7. Nothing ages while view.attackTimer
     * is above 0, the same condition that cuts short a ROUND tick. Walking backwards keeps indices
     * valid after a removal.
     */
    public static final void expireEffects(Vector vEffects)
    {
      if (view.attackTimer > 0) return;
      
      for (int i = vEffects.size() - 1; i >= 0; i--)
      {
        int[] element = (int[])vEffects.elementAt(i);
        element[8]++;
        
        switch (element[7])
        {
          case 0:
        	if (element[8] >= 13)
                vEffects.removeElement(element);
            break;

          case 1:
            if (element[8] >= 6)
              vEffects.removeElement(element);
            break;

          default:
            if (element[8] >= 7)
              vEffects.removeElement(element);
            break;
        }
      }
    }

	/**
	 * Draws one frame in world coordinates. Translating by minus the scroll means items queued at
	 * scrollX, scrollY land at the screen's top left, which keeps the HUD and overlays fixed on
	 * screen. Effects age here rather than in updateGame, and the intro and result overlays count
	 * frames and request the next scene from here, so those scenes advance only while painting
	 * runs.
	 */
	public void paintScene(Graphics g)
	{
        g.translate(-view.scrollX, -view.scrollY);
        view.updateTimers();
        
		players[0].draw();
		players[1].draw();
		
		updateEffects(hitEffects);
		updateEffects(projectiles);
        
		drawSprites();
		
		drawHud(view.scrollX,  view.scrollY);
		
		switch (scene)
		{
			case SCENE_START:
				this.drawIntro(view.scrollX, view.scrollY, 2000);
				break;
				
			case SCENE_RESULT:
				this.drawResult(view.scrollX, view.scrollY, 2000);
				break;
		}
	}

    /**
     * Tick count of the pre-round walk-on. advancePhase raises it once per SCENE_INIT tick, and
     * resetRound sets it back to 0.
     */
    int phase;

	/**
	 * Pre-round choreography keyed on phase. At 0 both fighters walk toward each other at twice
	 * their speed; at 3 they stop in state 16; at 7 both enter state 17; at 14 SCENE_START is
	 * requested. The return keeps phase at 14, and the scene switch on the next tick stops these
	 * calls.
	 */
	public void advancePhase()
	{
		switch (phase)
		{
			case 0:
				players[0].setState((byte)13);
                players[0].velocityX = 2 * players[0].speed;
				players[1].setState((byte)13);
                players[1].velocityX = -2 * players[1].speed;
				break;
				
			case 3:
				players[0].velocityX = 0;
				players[0].setState((byte)16);
				players[1].velocityX = 0;
				players[1].setState((byte)16);
				break;
				
			case 7:
				players[0].setState((byte)17);
				players[1].setState((byte)17);
				break;
				
			case 14:
				requestScene(SCENE_START);
				return;
		}
		
		phase++;
	}

	/**
	 * Records the request and sets frame to 0; the current scene keeps running until updateGame's
	 * next call.
	 */
	public void requestScene(byte scene)
	{
		nextScene = scene;
		frame = 0;
	}

    static byte[][] spriteRects = 
    {
        {0, 0, 44, 21},
        {0, 21, 44, 26},
        {0, 48, 27, 21},
        {29, 48, 27, 26},
        {45, 0, 13, 21},
        {45, 21, 13, 26},
        {57, 48, 3, 26},
        {61, 53, 44, 24},
        {61, 0, 84, 53},
        {0, 75, 48, 36},
        {49, 78, 60, 30},
        {111, 85, 56, 23}
    };

    static byte[][] figureRects = 
    {
        {0, 0, 35, 31},
        {0, 31, 33, 63},
        {35, 0, 33, 104},
        {110, 0, 38, 120},
        {68, 0, 42, 120}
    };
    
    public static final byte ANIM_IDLE = 0;
    public static final byte ANIM_WALK = 1;
    public static final byte ANIM_GUARD = 2;
    public static final byte ANIM_ATTACK = 3;
    public static final byte ANIM_HIT = 4;
    public static final byte ANIM_KNOCK = 5;
    public static final byte ANIM_FALL = 6;
    public static final byte ANIM_WIN = 7;
    
    /**
     * One game tick. A pending scene request is applied first, then the current scene runs.
     * SCENE_ROUND carries the fight logic, in this order: timer, attackTimer check, strength,
     * facing, player 0 input and update, player 1 AI and update, effect movement, melee for both
     * sides, effect hits, round-end check, and camera.
     */
    public void updateGame()
    {
    if (scene != nextScene)
    {
      prevScene = scene;
      scene = nextScene;
    }
    
    switch (scene)
    {
	    case SCENE_INIT:
	      advancePhase();
	      players[0].update();
	      players[1].update();
	      break;
	        
	    case SCENE_START:
	      players[0].update();
	      players[1].update();
	      break;
	        
	    case SCENE_RESULT:
	      boolean isLeftFacing = players[0].x + players[0].width / 2 < players[1].x + players[1].width / 2;
	      players[0].movingLeft = isLeftFacing;
	      players[1].movingLeft = !isLeftFacing;
	      
	      players[0].stopTrail();
	      players[1].stopTrail();
	      
	      players[0].update();
	      players[1].update();
	      break;
	        
	    case SCENE_PAUSE:
	      players[0].update();
	      players[1].update();
	      break;

	    case SCENE_ROUND:
	      if(timer > 0)
	      {
	    	  // The timer counts down even on ticks that view.attackTimer cuts short, because that
	    	  // return comes after this step.
	    	  timer--;
	      }
	      
	      // While view.attackTimer is above 0, the fighters, effects and collisions are frozen for
	      // the tick.
	      if(view.attackTimer > 0)
	    	  return;
	      
	      //更新玩家与敌人的攻击力
	      if(players[0].bonusTimer > 0)
	      {
	    	  // States 8, 9, 10, 26 and 28 give strength 4, state 17 gives 3, and any other state
	    	  // 2. A running bonusTimer adds 1 to each, giving 5, 4 and 3.
	    	  if((players[0].state != 8) && (players[0].state != 9) 
	    			  && (players[0].state != 26) && (players[0].state != 10) 
	    				   && (players[0].state != 28))
	    	  {
	    		  if(players[0].state == 17)
	    			  players[0].strength = 4;
	    		  else
	    			  players[0].strength = 3;
	    	  }else
	    		  players[0].strength = 5;
	      }else
	      {
	    	  if((players[0].state != 8) && (players[0].state != 9) 
	    			  && (players[0].state != 26) && (players[0].state != 10) 
	    				   && (players[0].state != 28))
	    	  {
	    		  if(players[0].state == 17)
	    			  players[0].strength = 3;
	    		  else
	    			  players[0].strength = 2;
	    	  }else
	    		  players[0].strength = 4;
	      }
	      
	      if(players[1].bonusTimer > 0)
	      {
	    	  if((players[1].state != 8) && (players[1].state != 9) 
	    			  && (players[1].state != 26) && (players[1].state != 10) 
	    				   && (players[1].state != 28))
	    	  {
	    		  if(players[1].state == 17)
	    			  players[1].strength = 4;
	    		  else
	    			  players[1].strength = 3;
	    	  }else
	    		  players[1].strength = 5;
	      }else
	      {
	    	  if((players[1].state != 8) && (players[1].state != 9) 
	    			  && (players[1].state != 26) && (players[1].state != 10) 
	    				   && (players[1].state != 28))
	    	  {
	    		  if(players[1].state == 17)
	    			  players[1].strength = 3;
	    		  else
	    			  players[1].strength = 2;
	    	  }else
	    		  players[1].strength = 4;
	      }
	          
	      // fDirection is true when player 0's centre, x + width / 2, is left of player 1's.
	      // flipped follows it only in states 0 and 1, so any other state keeps its current
	      // facing.
	      boolean fDirection = players[0].x + players[0].width / 2 < players[1].x + players[1].width / 2;
	      players[0].movingLeft = fDirection;
	      players[1].movingLeft = !fDirection;
	      
	      if (players[0].state == 0 || players[0].state == 1)
	    	  players[0].flipped = !fDirection;
	      if (players[1].state == 0 || players[1].state == 1)
	    	  players[1].flipped = fDirection;
	      
	      players[0].handleMoveInput();
	      players[0].update();
	      // Player 1's AI runs after player 0 has moved this tick, so it sees the updated
	      // position.
	      players[1].think(players[0]);
          players[1].update();
          
          moveEffects(hitEffects);
          moveEffects(projectiles);
          // players[1]'s attack is applied before players[0]'s, so when both connect in the same
          // tick, player 0 takes damage first.
          resolveAttack(players[0], players[1]);
          resolveAttack(players[1], players[0]);
          checkHits();
          checkRoundEnd();
	        
          // The camera follows the midpoint of the two centres; centres at 40 and 120 give 80.
          view.followTarget((players[0].x + players[0].width / 2 + players[1].x + players[1].width / 2) / 2, 0);
	      break;

	    case SCENE_KO:
          // Fighters keep updating. Once both are at y 190 and either is in state 6, the one with
          // more health enters state 18 (players[1] on a tie), both stop, and SCENE_RESULT is
          // requested.
          boolean nFlipped = players[0].x + players[0].width / 2 < players[1].x + players[1].width / 2;
	      players[0].movingLeft = nFlipped;
	      players[1].movingLeft = !nFlipped;
	      
	      players[0].update();
	      players[1].update();
	      
	      if(players[0].y == 220 - 30 && players[1].y == 220 - 30)
	      {
	    	  if(players[0].state == 6 || players[1].state == 6)
	          {
	    		  if(players[0].health > players[1].health)
		    		  players[0].setState((byte)18); 
		    	  else
		    		  players[1].setState((byte)18);
	    		  players[0].velocityX = 0;
	    		  players[0].velocityY = 0;
	    		  players[1].velocityX = 0;
	    		  players[1].velocityY = 0; 
	    		  requestScene(SCENE_RESULT);
	    	  }
	      }
	      
	      break;
    }
    }

	/**
	 * Round-start overlay counted by frame. On frames 0 to 9 it draws image 51 and the
	 * roundNumberRects entry for roundIndex, which must be 0 to 2. On frames 10 to 19 it draws
	 * image 60. The 20th call requests SCENE_ROUND, which sets frame back to 0.
	 */
	public void drawIntro(int x, int y, int layer)
	{
		if (frame < 10)
		{
			SpriteManager.addImageSprite((byte)51, x + 88 - 52, y + 110, 6, (byte)0, layer);
			
			byte[][] roundNumberRects = 
	        {
		      {0, 0, 18, 28},
		      {18, 0, 24, 28},
		      {42, 0, 23, 28}
		    };
			SpriteManager.addImageFromBytes((byte)52, x + 88 + 20, y + 110, roundNumberRects[roundIndex], 6, (byte) 0, layer);
		}
		else if (frame < 20)
		{
			SpriteManager.addImageSprite((byte)60, x + 88, y + 110, 3, (byte)0, layer);
		}
		
		if (++frame == 20)
		{
			requestScene(SCENE_ROUND);
		}
	}
	
	public void drawResult(int x, int y, int layer)
	{
		// The winner panel is the left part of image 12 (x 0 to 46) when player 0 has more health,
		// otherwise the right part, which also covers a tie.
		if(players[0].health > players[1].health)
			SpriteManager.addImageRegion((byte)12, x + 88, y + 110, 0, 0, 47, 33, 3, (byte)0, layer);
		else
      		SpriteManager.addImageRegion((byte)12, x + 88, y + 110, 47, 0, 45, 33, 3, (byte)0, layer);

		// From the 11th call on, the round is closed: roundIndex is incremented and the GameScreen
		// state changes.
		if (++frame > 10)
		{
			if(GameScreen.battleMode == 2)
			{
			   	// In battleMode 2, a round is scored when player 0 won it on health, already holds
			   	// two wins, or it is round index 2. Otherwise every statValues entry except the
			   	// last two is cleared and play fades out.
			   	if((players[0].health > players[1].health) || (players[0].roundWins == 2) || (roundIndex == 2))
				{
			   		// Score parts: [1] is time left in hundreds of ticks (timer 455 gives 4), and
			   		// [3] is players[1].maxCombo capped at 20. [0] and [2] come from player 0's
			   		// health: full health gives 0 and 20, otherwise health / 20 + 1 and 0 (health
			   		// 45 gives 3).
			   		GameScreen.statValues[1] = timer / 100;
			   		if(players[1].maxCombo > 20)
			   			GameScreen.statValues[3] = 20;
			   		else
			   			GameScreen.statValues[3] = players[1].maxCombo;
			   		if(players[0].health == players[0].maxHealth)
			   		{
			   			GameScreen.statValues[0] = 0;
			   			GameScreen.statValues[2] = 20;
			   		}else
			   		{
			   			GameScreen.statValues[0] = (players[0].health / 20) + 1;
			   			GameScreen.statValues[2] = 0;
			   		}
			   		// [4] is this round's sum. From the second scored round on, [5] becomes the
			   		// previous [4] plus the new [4]; round sums of 30 then 25 give [5] = 55.
			   		if(roundIndex == 0)
			   		{
			   			GameScreen.statValues[4] = (GameScreen.statValues[0] + GameScreen.statValues[1] + GameScreen.statValues[2] + GameScreen.statValues[3]);
			   			GameScreen.statValues[5] = GameScreen.statValues[4];
			   		}else
			   		{
			   			GameScreen.statValues[5] = GameScreen.statValues[4];
			   			GameScreen.statValues[4] = (GameScreen.statValues[0] + GameScreen.statValues[1] + GameScreen.statValues[2] + GameScreen.statValues[3]);
			   			GameScreen.statValues[5] += GameScreen.statValues[4];
			   		}
			   		roundIndex++;
			   		GameScreen.changeState(GameScreen.STATE_STATS);
			   	}else
			   	{
			   		for(int i = 0; i < GameScreen.statValues.length - 2; i++)
			   			GameScreen.statValues[i] = 0;
			   		roundIndex++;
			   		GameScreen.changeState(GameScreen.STATE_FADE_OUT);
			   	}
			}else
			{
				roundIndex++;
				GameScreen.changeState(GameScreen.STATE_FADE_OUT);
			}
		}
	}

	/**
	 * Called after a round's result. Two wins for player 0 means: in mode 0, the next opponent
	 * unless opponentIndex has reached 5; in mode 1, a match win; in mode 2, a match win plus a
	 * save when statValues[5] beats bestScore. Two wins for player 1 loses the match, with the
	 * same best-score save in mode 2. With neither, a fade-in and resetRound start the next round.
	 */
	public void finishRound()
	{
		if(players[0].roundWins >= 2)
		{
		        switch(GameScreen.battleMode)
		        {
		            case 0:
		                if(game.opponentIndex >= 5)
		                    GameScreen.changeState(GameScreen.STATE_MATCH_WON);
		                else
		                {
		                    game.nextOpponent(GameScreen.selectedChar);
		                    GameScreen.changeState(GameScreen.STATE_VERSUS);
		                    GameScreen.dialogueStep = 0;
		                }
		                break;
		                
		            case 1:
		                GameScreen.changeState(GameScreen.STATE_MATCH_WON);
		                game.endingStep = 0;
		                break;
		                
		            case 2:
		            	GameScreen.changeState(GameScreen.STATE_MATCH_WON);
		                game.endingStep = 0;
		                if(GameScreen.statValues[5] > SmsPurchase.bestScore){
		                	SmsPurchase.bestScore = GameScreen.statValues[5];
		                	save();
		                }
		                break;
		        }
		}
		else
		{
			if(players[1].roundWins >= 2)
			{
				GameScreen.changeState(GameScreen.STATE_MATCH_LOST);
				game.endingStep = 0;
				if((GameScreen.battleMode == 2))
					if(GameScreen.statValues[5] > SmsPurchase.bestScore)
					{
						SmsPurchase.bestScore = GameScreen.statValues[5];
						save();
					}
			}else
			{
				GameScreen.changeState(GameScreen.STATE_FADE_IN);
				resetRound();
			}
		}
	}
	
	/**
	 * Prepares a new round: clears the lists, respawns both fighters, removes any bonus, syncs the
	 * shown health and centres the camera.
	 */
	public void resetRound()
	{
		sprites.removeAllElements();
		hitEffects.removeAllElements();
		projectiles.removeAllElements();
		for(int i = 0; i < PLAYER_COUNT; i++)
		{
			players[i].spawn();
			players[i].bonusTimer = 0;
		}
		shownHp0 = players[0].health;
		shownHp1 = players[1].health;
		view.clampScroll((players[0].x + players[0].width / 2 + players[1].x + players[1].width / 2) / 2, 0);
		// requestScene followed by the direct assignment puts SCENE_INIT into effect at once, with
		// frame reset, so no tick runs in the old scene; phase 0 restarts the walk-on.
		requestScene(SCENE_INIT);
		scene = nextScene;
		phase = 0;
		// 990 ticks, drawn as timer / 10, so the clock starts at 99.
		timer = 990;
		view.hitTimer = 0;
		view.attackTimer = 0;
		BattleView.shakeFrames = 0;
		dialogShown = false;
	}

	/**
	 * Plays each transient sprite one frame per call and removes it after its last frame; walking
	 * backwards keeps removeElementAt safe. Records come from addSprite: 0 x, 1 y, 2 current
	 * frame, 3 type, 4 mirror flag. Types 5, 6 and 7 draw and advance themselves, then continue.
	 * Types 0, 1 and 2 only set up tables for the shared draw at the end.
	 */
	public void drawSprites()
	{
	    for(int i = sprites.size() - 1; i >= 0; i--)
	    {
	      int[] sprite = (int[])sprites.elementAt(i);
	      int imageId = -1;
	      byte[] frames = null;
	      byte[][] srcAreas = null;
	      byte[] offsetY = null;
	      byte[] offsetX = null;
	      byte[] mirroredOffsetX = null;
	      int layer = 500;
	      
	      switch(sprite[3])
	      {
	        case 0:
	          srcAreas = new byte[][]
	          {
	            {0, 0, 22, 26},
	            {22, 0, 37, 39},
	            {59, 0, 40, 39}
	          };
	          frames = new byte[] { 0, 1, 2 };
	          offsetY = new byte[] { 0, 9, 5 };
	          offsetX = new byte[] { 0, -6, -8 };
	          mirroredOffsetX = new byte[] { 0, -9, -10 };
	          imageId = 13;
	          break;
	          
	        case 1:
	          srcAreas = new byte[][]
	          {
	            {0, 0, 44, 13},
	            {0, 13, 52, 16},
	            {0, 29, 52, 16}
	          };
	          frames = new byte[] { 0, 1, 2 };
	          offsetY = new byte[] { 0, -1, -5 };
	          offsetX = new byte[] { 0, -4, -3 };
	          mirroredOffsetX = new byte[] { 0, -4, -3 };
	          imageId = 9;
	          break;
	            
	        case 2:
	          srcAreas = new byte[][]
	          {
	            {0, 0, 38, 34},
	            {0, 34, 48, 27},
	            {40, 0, 37, 27},
	            {48, 27, 35, 34}
	          };
	          frames = new byte[] { 0, 1, 2, 3  };
	          offsetY = new byte[] { 0, -14, -13, 5 };
	          offsetX = new byte[] { 0, -17, -19, -18 };
	          mirroredOffsetX = new byte[] { 0, 7, 20, 21 };
	          imageId = 7;
	          break;
	            
	        // Types 5 and 6 use the same image and rects and differ only in anchor, 40 against 36.
	        case 5:
	        {
	          byte[][] rects = 
	          {
	            {0, 0, 29, 24},
	            {0, 24, 31, 26},
	            {29, 0, 29, 24},
	            {33, 24, 18, 24}
	          };
	          byte[] order = { 0, 1, 2, 3 };
	          SpriteManager.addImageFromBytes((byte)10, sprite[0], sprite[1], rects[order[sprite[2]]], 40, sprite[4] == 0?(byte)0:(byte)1, 2000);
	          if(++sprite[2] == order.length)
	        	  sprites.removeElementAt(i);
	          continue;
	        }
	          
	        case 6:
	        {
	          byte[][] rects = 
	          {
	            {0, 0, 29, 24},
	            {0, 24, 31, 26},
	            {29, 0, 29, 24},
	            {33, 24, 18, 24}
	          };
	          byte[] order = { 0, 1, 2, 3 };
	          SpriteManager.addImageFromBytes((byte)10, sprite[0], sprite[1], rects[order[sprite[2]]], 36, sprite[4] == 0?(byte)0:(byte)1, 2000);
	          if(++sprite[2] == order.length)
	        	  sprites.removeElementAt(i);
	          continue;
	        }
	            
	        case 7:
	        {
	          byte[][] rects = 
	          {
	            {0, 0, 24, 28},
	            {24, 0, 17, 25},
	            {41, 0, 24, 24},
	            {0, 28, 37, 38},
	            {37, 28, 45, 47}
	          };
	          byte[] order = { 0, 1, 2, 3, 4 };
	          SpriteManager.addImageFromBytes((byte)11, sprite[0], sprite[1], rects[order[sprite[2]]], 3, (byte)0, layer);
	          if(++sprite[2] == order.length)
	        	  sprites.removeElementAt(i);
	          continue;
	        }

	        default:
	          break;
	      }
	      
	      // Shared draw. The frame's offsets are added to x and y, with mirroredOffsetX used when
	      // slot 4 is non-zero, and the layer is the sprite's y plus 500. Example: type 2, frame
	      // 1, unmirrored draws at x - 17, y - 14 from source rect 0, 34, 48 by 27.
	      SpriteManager.addImageFromBytes(imageId, sprite[0] + (sprite[4] == 0?offsetX[sprite[2]]:mirroredOffsetX[sprite[2]]), sprite[1] + offsetY[sprite[2]], srcAreas[frames[sprite[2]]], 36, sprite[4] == 0?(byte)0:(byte)1, sprite[1] + layer);
	      
	      if(++sprite[2] == frames.length)
	  		sprites.removeElementAt(i);
	    }
	  }

    /**
     * The value passed as length goes to slot 3, which drawSprites reads as the sprite type. The
     * frame starts at 0, and a non-zero flag mirrors the sprite.
     */
    public static void addSprite(int x, int y, int length, int flag)
    {
        int[] array = new int[5];
        
        array[0] = x;
        array[1] = y;
        array[2] = 0;
        array[3] = length;
        array[4] = flag;
        
        sprites.addElement(array);
    }
    
    public static Vector sprites = new Vector();

    /**
     * Draws value from a strip image holding ten equal-width digit glyphs. Digits are split least
     * significant first. Anchor 36 (Graphics.BOTTOM | Graphics.LEFT) draws from the most
     * significant digit moving right; anchor 40 (BOTTOM | RIGHT) draws from the least significant
     * moving left. Each step moves by digit width plus spacing. 0 still draws one digit; any other
     * anchor draws nothing. Example: 57 at anchor 36 draws 5, then 7.
     */
    public static void drawNumber(byte image, int value, int x, int y, int spacing, int layer, int anchor)
    {
        int count = 0;
        int[] digits = new int[10];

        do
        {
            digits[count] = value % 10;
            value /= 10;
            count++;
        }while(value > 0);

        int digitWidth = SpriteManager.getImage(image).getWidth() / 10;
        int height = SpriteManager.getImage(image).getHeight();

        switch(anchor)
        {
            case 36:
            	for(int i = count - 1; i >= 0; i--)
            	{
                    SpriteManager.addImageRegion(image, x, y, digits[i] * digitWidth, 0, digitWidth, height, anchor, (byte)0, layer);
                    x += spacing + digitWidth;
            	}
            	break;
                
            case 40:
            	for(int i = 0; i <= count - 1; i++)
            	{
                    SpriteManager.addImageRegion(image, x, y, digits[i] * digitWidth, 0, digitWidth, height, anchor, (byte)0, layer);
                    x -= spacing + digitWidth;
            	}
            	break;

            default:
                break;
        }
    }

    /**
     * Index of the current round in the match. loadBattle sets it to 0 and drawResult increments
     * it; drawIntro needs it within 0 to 2.
     */
    static int roundIndex;
    
    static Actor[] fighters = new Actor[5];

    int dialogTick;
    boolean dialogShown;
    int dialogType;
    /**
     * Displayed health values; drawHud lowers them toward the fighters' real health.
     */
    int shownHp0;
    int shownHp1;

    /**
     * Source rects in image 20: 0 is the top frame, drawn twice with the second mirrored; 1 is the
     * round-win marker; 2 is the piece drawn at x 25, y 22 on each side.
     */
    short[][] hudRects = 
    {
        {0, 0, 88, 35},
        {0, 35, 8, 8},
        {0, 43, 19, 12}
    };

    /**
     * Source rects in image 21; drawHud uses entries 0, 2 and 3.
     */
    short[][] hudIconRects =
    {
        {0, 0, 27, 27},
        {27, 0, 18, 22},
        {45, 0, 61, 21},
        {31, 23, 5, 4},
        {46, 23, 54, 4}
    };

    public void showDialog(int dialogType)
    {
        dialogShown = true;
        // Resetting the tick makes each new dialog count from 0.
        dialogTick = 0;
        this.dialogType = dialogType;
    }

    public void hideDialog()
    {
        dialogShown = false;
    }

    /**
     * Last seen hitCount and blink flag per fighter, kept between frames by updateBlink1 and
     * updateBlink0.
     */
    int prevR1;
    int prevR0;
    int blinkOn1;
    int blinkOn0;

    /**
     * blinkOn1 drops to 0 when players[1].hitCount has grown since the previous call and the flag
     * was 1; every other call sets it to 1. Example: a count going from 3 to 4 with the flag at 1
     * gives 0, and the next call gives 1 whatever the count.
     */
    public void updateBlink1()
    {
        if((prevR1 < players[1].hitCount) && (blinkOn1 == 1))
            blinkOn1 = 0;
        else
            blinkOn1 = 1;
        
        prevR1 = players[1].hitCount;
    }

    /**
     * Same rule as updateBlink1, for players[0].
     */
    public void updateBlink0()
    {
        if((prevR0 < players[0].hitCount) && (blinkOn0 == 1))
            blinkOn0 = 0;
        else
            blinkOn0 = 1;
        
        prevR0 = players[0].hitCount;
    }
    
    /**
     * Queues the HUD, where x, y is the screen's top left in world coordinates. Each call also
     * changes state: shown health drains, bonusTimer counts down, and players[1].maxCombo can
     * rise. Every call therefore counts as one frame for these values.
     */
    public void drawHud(int x, int y)
    {
    	// Shown health steps down by 2 per call and snaps to the real value once the gap is below
    	// 2; it never rises here. Example: 50 toward 45 goes 48, 46, 45.
    	if(shownHp0 > players[0].health)
    	{
    		if(Math.abs(shownHp0 - players[0].health) >= 2)
    			shownHp0 -= 2;

    		else
    			shownHp0 = players[0].health;
    	}
    	
    	if(shownHp1 > players[1].health)
    	{
    		if(Math.abs(shownHp1 - players[1].health) >= 2)
    			shownHp1 -= 2;

    		else
    			shownHp1 = players[1].health;
    	}
    	
        SpriteManager.addImageFromShorts((byte)20, x, y, hudRects[0], 20, (byte)0, 2000);
        SpriteManager.addImageFromShorts((byte)20, x + 176, y, hudRects[0], 24, (byte)1, 2000);
        
        // bm alternates with GameMIDlet.frameCount. Below a third of max health, a bar is drawn
        // only when bm is 0. Bar width is 59 * health / maxHealth, so 50 of 100 gives 29 px.
        int bm = GameMIDlet.frameCount % 2;

        // 血量低于三分之一时闪烁
        if(players[0].health < (players[0].maxHealth / 3))
        {
            if(bm == 0)
                SpriteManager.addImageRegion((byte)20, x + 11, y + 31, 20, 36, (59 * players[0].health) / players[0].maxHealth, 9, 36, (byte)0, 2000);
        }
        else
            SpriteManager.addImageRegion((byte)20, x + 11, y + 31, 20, 36, (59 * players[0].health) / players[0].maxHealth, 9, 36, (byte)0, 2000);

        if(players[1].health < (players[1].maxHealth / 3))
        {
            if(bm == 0)
                SpriteManager.addImageRegion((byte)20, x + 176 - 11, y + 31, 20, 36, (59 * players[1].health) / players[1].maxHealth, 9, 40, (byte)1, 2000);
        }
        else
            SpriteManager.addImageRegion((byte)20, x + 176 - 11, y + 31, 20, 36, (59 * players[1].health) / players[1].maxHealth, 9, 40, (byte)1, 2000);

        SpriteManager.addImageRegion((byte)18, x + 5, y + 7, 0, players[0].characterType * 19, 25, 19, 20, (byte)0, 2000);
        SpriteManager.addImageRegion((byte)18, x + 176 - 5, y + 7, 0, players[1].characterType * 19, 25, 19, 24, (byte)1, 2000);

        SpriteManager.addImageFromShorts((byte)20, x + 25, y + 22, hudRects[2], 20, (byte)0, 2000);
        SpriteManager.addImageFromShorts((byte)20, x + 176 - 25, y + 22, hudRects[2], 24, (byte)1, 2000);

        SpriteManager.addImageFromShorts((byte)21, x + 27, y + 220, hudIconRects[2], 36, (byte)0, 2000);
        SpriteManager.addImageFromShorts((byte)21, x + 176 - 27, y + 220, hudIconRects[2], 40, (byte)1, 2000);

        // Power gauge width is 54 * powerProgress / powerThreshold, so 10 of 20 gives 27 px.
        SpriteManager.addImageRegion((byte)21, x + 28, y + 220 - 12, 46, 23, (54 * players[0].powerProgress) / players[0].powerThreshold, 4, 36, (byte)0, 2000);
        SpriteManager.addImageRegion((byte)21, x + 176 - 28, y + 220 - 12, 46, 23, (54 * players[1].powerProgress) / players[1].powerThreshold, 4, 40, (byte)1, 2000);

        SpriteManager.addImageFromShorts((byte)21, x, y + 220, hudIconRects[0], 36, (byte)0, 2000);
        SpriteManager.addImageFromShorts((byte)21, x + 176, y + 220, hudIconRects[0], 40, (byte)0, 2000);

        // bonusTimer falls by one per HUD call. For values 99 down to 95 after the decrement, 99 -
        // bonusTimer picks burst rects 0 to 4. The gauge below draws the lower part of the icon:
        // at 50 the source starts 11 px down with height 11, and the height shrinks to 0 as the
        // timer ends.
        if(players[0].bonusTimer > 0)
        {
            players[0].bonusTimer--;
            byte[][] burstRects = 
            {
                {0, 27, 17, 15},
                {39, 23, 20, 20},
                {17, 23, 22, 22},
                {0, 1, 24, 22},
                {29, 0, 24, 23}
            };

            switch(players[0].bonusTimer)
            {
                case 99:
                case 98:
                case 97:
                case 96:
                case 95:
                    SpriteManager.addImageFromBytes((byte)0, x + 13, y + 220 - 13, burstRects[99 - players[0].bonusTimer], 3, (byte)0, 2000);
                    break;
            }

            SpriteManager.addImageRegion((byte)21, x + 4, y + 220 - 3, 27, 22 - ((22 * players[0].bonusTimer) / 100), 18, 0 + ((22 * players[0].bonusTimer) / 100), 36, (byte)0, 2000);
        }

        if(players[1].bonusTimer > 0)
        {
            players[1].bonusTimer--;
            byte[][] burstRects = 
            {
                {0, 27, 17, 15},
                {39, 23, 20, 20},
                {17, 23, 22, 22},
                {0, 1, 24, 22},
                {29, 0, 24, 23}
            };

            switch(players[1].bonusTimer)
            {
                case 99:
                case 98:
                case 97:
                case 96:
                case 95:
                	SpriteManager.addImageFromBytes((byte)0, x + 176 - 13, y + 220 - 13, burstRects[99 - players[1].bonusTimer], 3, (byte)0, 2000);
                    break;
            }

            SpriteManager.addImageRegion((byte)21, x + 176 - 4, y + 220 - 3, 27, 22 - ((22 * players[1].bonusTimer) / 100), 18, 0 + ((22 * players[1].bonusTimer) / 100), 40, (byte)0, 2000);
        }

        int tick;

        // Round-win markers sit 13 px apart, starting at x 69 on each side; power stock pips sit 8
        // px apart.
        for(tick = 0; tick < players[0].roundWins; tick++)
            SpriteManager.addImageFromShorts((byte)20, x + 69 - 13 * tick, y + 13, hudRects[1], 24, (byte)0, 2000);

        for(tick = 0; tick < players[1].roundWins; tick++)
            SpriteManager.addImageFromShorts((byte)20, x + 176 - 69 + 13 * tick, y + 13, hudRects[1], 20, (byte)0, 2000);

        for(tick = 0; tick < players[0].powerStock; tick++)
            SpriteManager.addImageFromShorts((byte)21, x + 8 * tick + 31, y + 220 - 5, hudIconRects[3], 36, (byte)0, 2000);

        for(tick = 0; tick < players[1].powerStock; tick++)
            SpriteManager.addImageFromShorts((byte)21, x + 176 - 8 * tick - 31, y + 220 - 5, hudIconRects[3], 40, (byte)0, 2000);

        // The clock shows timer / 10 from image 63 and is shifted left 6 px per digit from x + 88;
        // 99 starts at x + 76.
        drawNumber((byte)63, timer / 10, x + 176 / 2 - 3 * 2 * countDigits(timer / 10), y + 16, -1, 2000, 36);

        updateBlink1();
        updateBlink0();

        // players[1].hitCount is drawn on the left half and players[0].hitCount on the right, each
        // only when above 1. Only players[1].maxCombo is tracked here, and drawResult reads it.
        if(players[1].hitCount > 1)
        {
            drawNumber((byte)41, players[1].hitCount, x + 59, y + 90, -1, 2000, 36);
            SpriteManager.addImageSprite((byte)14, x, y + 90, 36, (byte)0, 2000);

            if(players[1].hitCount > players[1].maxCombo)
                players[1].maxCombo = players[1].hitCount;
        }

        if(players[0].hitCount > 1)
        {
            drawNumber((byte)41, players[0].hitCount, x + 176 - 59, y + 90, -1, 2000, 40);
            SpriteManager.addImageSprite((byte)14, x + 176, y + 90, 40, (byte)0, 2000);
        }
    }

    /**
     * Returns at least 1: 0 gives 1, 99 gives 2, matching how drawNumber splits digits.
     */
    public int countDigits(int count)
    {
        int digitCount = 0;
        
        do
        {
            count /= 10;
            digitCount++;

        }while(count > 0);

        return digitCount;
    }

    /**
     * Reads /dat/ plus the file name: a big-endian short row count, then two bytes per row. On
     * IOException the trace is printed and the table is returned as far as it was read, with
     * unread rows left 0, or null if reading the count itself failed.
     */
    public byte[][] readPairTable(String _fileName)
    {
        byte table[][] = null;
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/dat/" + _fileName));
        
        int counter = 0;

        try
        {
            table = new byte[stream.readShort()][2];
            
            for(int tableIndex = 0; tableIndex < table.length; tableIndex++)
            {
                table[tableIndex][0] = stream.readByte();
                table[tableIndex][1] = stream.readByte();
            }

            stream.close();
        }
        catch(IOException exception)
        {
            exception.printStackTrace();
        }

        return table;
    }

    /**
     * Same format and failure handling as readPairTable, with four bytes per row.
     */
    public byte[][] readRectTable(String _fileName)
    {
        byte table[][] = null;
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/dat/" + _fileName));
        
        int counter = 0;

        try
        {
            table = new byte[stream.readShort()][4];
            
            for(int tableIndex = 0; tableIndex < table.length; tableIndex++)
            {
                table[tableIndex][0] = stream.readByte();
                table[tableIndex][1] = stream.readByte();
                table[tableIndex][2] = stream.readByte();
                table[tableIndex][3] = stream.readByte();
            }

            stream.close();
        }
        catch(IOException exception)
        {
            exception.printStackTrace();
        }

        return table;
    }
    
    /**
     * Reads a ragged table: an unsigned byte row count (0 to 255), then for each row an unsigned
     * byte record count followed by five bytes per record. Counts 2 and then 3 give a first row of
     * 15 bytes. Any exception, a missing resource included, prints the trace and returns what was
     * built, or null.
     */
    public byte[][] readPackedTable(String _fileName)
    {
    	byte table[][] = null;
    	InputStream stream = getClass().getResourceAsStream("/dat/" + _fileName);
    	DataInputStream dataStream = new DataInputStream(stream);
    	try
    	{
    		int counter = 0;
    		table = new byte[SpriteManager.unsignedByte(dataStream.readByte())][];
    		for (int _cY = 0; _cY < table.length; _cY++)
    		{
    			table[_cY] = new byte[SpriteManager.unsignedByte(dataStream.readByte()) * 5];
    			for (int _cX = 0; _cX < table[_cY].length; _cX++)
    				table[_cY][_cX] = dataStream.readByte();
    		}
    		dataStream.close();
    	}
    	catch (Exception exception)
    	{
    		exception.printStackTrace();
    	}
    	return table;
    }
    
	/**
	 * Writes record 1 of store "qw" in this order: the raw SmsPurchase.stepFlags bytes, the five
	 * saveData ints, the unlock int, stepByte, and bestScore. loadRecord reads the same order, so
	 * a change to the fields must be made in both methods.
	 */
	public void save()
	{
		openRecordStore();
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( baos );
				//数据保存写在下面
				dos.write(SmsPurchase.stepFlags);
				for (int i = 0; i < saveData.length; i++)
					for (int j = 0; j < saveData[i].length; j++)
					{
						dos.writeInt(saveData[i][j]);
					}
				// With hasPayment at 0 the unlock value is written as 0, and loadRecord then also
				// sets hasPayment back to 0.
				if (OrderClient.hasPayment == 0)
				{
					dos.writeInt(0);
				}
				else
				{
					dos.writeInt(GameScreen.unlockedFlag);
				}
				
				dos.writeByte(SmsPurchase.stepByte);
				
				dos.writeInt(SmsPurchase.bestScore);

            byte[] finished = baos.toByteArray();
			// setRecord fails while record 1 does not exist yet, and addRecord then creates it; in
			// a newly created store that first record gets id 1.
			try
			{
                recordStore.setRecord( 1, finished, 0, finished.length );
			}
			catch(Exception e)
			{
                recordStore.addRecord( finished, 0, finished.length );
			}

            baos.close();
			dos.close();
            recordStore.closeRecordStore();
		}
		catch(Exception e)
		{
			// Any failure closes the store if possible and prints a trace; nothing is reported to
			// the caller.
			try
			{
                recordStore.closeRecordStore();
			}
			catch (Exception ex) {}

			e.printStackTrace();
		}
	}
	
    /**
     * Restores state from record 1, and simply closes an empty store. Fields are read in save's
     * order, and OrderClient.hasPayment is set equal to the restored unlock value. stepFlags is
     * filled in place, so its length decides how many bytes are taken.
     */
    public void loadRecord()
    {
        openRecordStore();
        try
        {
            if(recordStore.getNumRecords() < 1)
            {
                recordStore.closeRecordStore();
                return;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(1));
			DataInputStream dis = new DataInputStream( bais );
			dis.read(SmsPurchase.stepFlags);
			for (int i = 0; i < saveData.length; i++)
				for (int j= 0; j < saveData[i].length; j++)
					saveData[i][j] = dis.readInt();
			GameScreen.unlockedFlag = dis.readInt();
			OrderClient.hasPayment = GameScreen.unlockedFlag;
			
			SmsPurchase.stepByte = dis.readByte();
			SmsPurchase.bestScore = dis.readInt();

            bais.close();
			dis.close();
            recordStore.closeRecordStore();
        }
        catch(Exception e)
        {
            try
            {
                recordStore.closeRecordStore();
            }
            catch (Exception ex) {}
            e.printStackTrace();
        }
    }

    /**
     * Creates the store if it is absent. A failure is ignored and leaves recordStore unchanged, so
     * save and loadRecord then fail into their own catch blocks.
     */
    private void openRecordStore()
    {
        try
        {
            recordStore = RecordStore.openRecordStore("qw", true);
        }
        catch(Exception ex) {}
    }

    /**
     * Closes, then deletes the store; each step prints its own failure without stopping the other.
     * deleteRecordStore is a static RecordStore method, called here through the instance.
     */
    private void deleteRecordStore()
    {
        try
        {
            recordStore.closeRecordStore();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        try
        {
            recordStore.deleteRecordStore("qw");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    // 每组：原调色板颜色、替换颜色
    private static int[][][] recolorTable = new int[][][]{
        {{11360809, 13472089, 14728835, 15852191, 2041394, 3290958, 4018781, 5992068},
         {11374889, 13484377, 14409859, 14610847, 3937567, 6103848, 7220304, 10110308}},
        {{4736582, 7894647, 11644847, 2695431, 3943702, 4206598, 6114064, 8480546},
         {3496249, 7571813, 10404514, 462633, 1451324, 398912, 1057373, 2243713}},
        {{12095231, 7027643, 3281003},
         {10944398, 5618491, 2321168}},
        {{9934743, 7500402, 4671303},
         {13450043, 10168103, 5901838}},
        {{16503607, 14846220, 14167044, 10496012, 5509121},
         {16777215, 10790052, 4749022, 2838690, 1583959}},
        {{11568639, 4591532, 2293859},
         {15269507, 9546765, 5267968}}};

    /**
     * Rewrites palette colours of a PNG held in array, in place. Offset 33 is where the chunk
     * after the 8-byte signature and the 25-byte IHDR chunk begins. Its big-endian length is read
     * from bytes 33 to 36, and its data, starting at 41, is walked as 3-byte RGB entries. An entry
     * equal to a source colour in recolorTable[index][0] takes the colour at the same position in
     * [index][1]. Any exception is swallowed, leaving array as far as it got.
     */
    public static void recolorPng(byte[] array, int index)
    {
        try
        {
            int crcLength = array[33];
            crcLength <<= 8;
            crcLength |= (array[34] & 0xFF);
            crcLength <<= 8;
            crcLength |= (array[35] & 0xFF);
            crcLength <<= 8;
            crcLength |= (array[36] & 0xFF);
            crcLength &= 0xFFFFFFFF;
            
            int beginIndex = 33 + 8;

            for (int i = beginIndex; i < beginIndex + crcLength; i = i + 3)
            {
            	int p = array[i] & 0xFF;
                p = p << 8;
            	p |= (array[i + 1] & 0xFF);
            	p = p << 8;
            	p |= (array[i + 2] & 0xFF);
            	p &= 0x00FFFFFF;
            	
            	int p2 = p;
            	for (int j = 0; j < recolorTable[index][0].length; j++)
            		if (p == recolorTable[index][0][j])
            			p2 = recolorTable[index][1][j];
            	
            	// Entries that match no source colour keep their bytes.
            	if (p2 != p)
            	{
                    // Splits p2 back into bytes. For 0x123456, p2 << 8 >> 16 is 0x1234 and the
                    // mask keeps 0x34; p2 << 16 >> 16 masked gives 0x56.
                    array[i] = (byte)((p2 >> 16) & 0xFF);                    
                    array[i + 1] = (byte)((p2 << 8 >> 16) & 0xFF);                    
                    array[i + 2] = (byte)((p2 << 16 >> 16) & 0xFF);
            	}
            }
            
            // Update CRC32
            beginIndex = 33 + 4;
            // The CRC covers the 4 type bytes and the data, from offset 37 to 41 + length, and is
            // stored big-endian right after the data. PNG checks each chunk against its CRC, so it
            // has to be rewritten after recolouring.
            int endIndex = 33 + 8 + crcLength;

            long crc = crc32( array, beginIndex, endIndex - beginIndex);

            array[endIndex] = (byte)( ( ( crc >>> 24 ) & 0xff ) );
            array[endIndex + 1] = (byte)( ( ( crc >>> 16 ) & 0xff ) );
            array[endIndex + 2] = (byte)( ( ( crc >>> 8 ) & 0xff ) );
            array[endIndex + 3] = (byte)( ( crc & 0xff ) );
        }
        catch (Exception e)
        {
        }
    }
    /**
     * Lookup table for the standard reflected CRC-32 used by PNG (polynomial 0xEDB88320), filled
     * once by the static block below.
     */
    static int[] crcTable = new int[256];

    static {
        for (int b = 0; b < 256; b++) {
            int r = b;
            for (int i = 8; --i >= 0;) {
                if ((r & 1) == 1)
                    r = (r >>> 1) ^ 0xedb88320;
                else
                    r >>>= 1;
            }
            crcTable[b] = r;
        }
    }

    /**
     * Table-driven CRC-32 over length bytes starting at offset. It starts from all ones, processes
     * one byte per step, and returns the final complement as an unsigned value in a long; an empty
     * range gives 0.
     */
    static long crc32(byte[] data, int offset, int length) {
        int crc = 0xffffffff;
        while (--length >= 0) {
        	crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ (crc >>> 8);
        }
        return ~crc & 0xffffffffL;
    }

}
