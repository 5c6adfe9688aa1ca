/**
 * Moves and draws one map character, either the player or an NPC. Script lines set it up through
 * parseProperty, and reset then fixes its start state. Each frame, tick first checks whether a
 * scripted step walk or chase has finished, then step runs the state machine, and
 * updateByMotionType drives wandering or route following. posX/posY are pixels that creep toward
 * the reserved cell cellX/cellY, and state or direction changes queued in
 * nextState/nextDir/nextFacing only take effect once the sprite stands on that cell. A script
 * waits on the sprite by calling setListener first; notifyDone then fires once when a face, step
 * walk, chase or held action ends.
 */
public class MovingSprite{
	GameMain game;
	/**
	 * stepPixels is tileW/speedFactor, and the sprite moves that many pixels once every frequency
	 * calls to step.
	 */
	int frequency,             frameCounter,              speedFactor,   speed,   stepPixels;
	//                角色帧变化的频率,帧计数器,           行走速度         走的步伐,  每帧移动像素
	int currentDir,                nextDir;
	//   新的方向
	public static final byte FLAG_FORWARD=0,                 FLAG_BACKWARD=-4;
	/**
	 * nextFacing is the queued facing; step copies it into facing only at a cell boundary.
	 */
	int posX,posY,facing,nextFacing;
	/**
	 * Cleared at the start of every step and then given the final posX/posY.
	 */
	int sumX,          sumY;
	int moveCounter;//移动标志,表明角色在一个点所有移动的次数
	short cellWidth=16, cellHeight=16 ;
	int dx = 0, dy = 0;//x y方向的移动步伐
	byte state, nextState, frameIndex;
	int animFrame;
	/**
	 * One row per direction, six ints each: [0] sprite type, [1] x, [2] adjusted y, [5] facing;
	 * the row used is picked by defaultDir.
	 */
	int[][] attribs;
	int[] frameX,              frameY              ;
	byte motionType;           int scriptVarIndex   =-1;
	byte frameCount;           short imageIndex;
	boolean passable;
	int npcIndex;
	String name;
	int spriteType;
	int defaultDir;
	boolean visible=true;
	boolean showShadow;
	byte offsetX,              offsetY,   pauseTicks=0,       flipped;
	//                         每帧停留的时间,         翻转标志
	short[][]route;
	public static final byte
		ACTION_WAIT         = -1,
		ACTION_WALK         = -2,
		ACTION_STEP_UP      = 0,
		ACTION_STEP_RIGHT   = 1,
		ACTION_STEP_DOWN    = 2,
		ACTION_STEP_LEFT    = 3,
		ACTION_TURN         = 4,
		ACTION_BUMP         = 5,
		ACTION_JUMP         = 6,
		ACTION_SEARCH       = 7,
		ACTION_CHASE        = 8,
		ACTION_WANDER       = 9,
		ACTION_SLEEP        = 10,
		ACTION_FALL         = 11,
		ACTION_LOOK         = 12,
		ACTION_TALK         = 13,
		ACTION_HIDE         = 14;
	public static final byte
		ANIM_FRAME_0 = 0,          ANIM_FRAME_1 = 1,          ANIM_FRAME_2 = 2,
		ANIM_FRAME_3 = 3,          ANIM_FRAME_4 = 4,          ANIM_FRAME_5 = 5,
		ANIM_FRAME_6 = 6;
	public static final byte
		DIR_UP=0,                  DIR_RIGHT=1,               DIR_DOWN=2,    DIR_LEFT=3;
	public static final String[] DIR_NAMES={"up","right","down","left"};
	/**
	 * pendingFace -1 means no face is showing; faceFrame counts the seven draws of one face.
	 */
	int pendingFace=-1,faceFrame;
	static final int UNIT=1;
	boolean chasing;
	/**
	 * cellX/cellY are the pixel position of the reserved cell, and cellY sits UNIT above the foot
	 * row that posY reaches.
	 */
	int targetX,         targetY,         cellX,   cellY;
	//                 目标坐标的x,y分量
	//脚底所在点的行坐标
	boolean atCell;
	boolean gathering;
	/**
	 * A speed index of 2 picks 4, so with a tileW of 16 the sprite moves 16/4 = 4 pixels per move.
	 */
	static byte[]SPEED_TABLE={16,8,4,2,1},FREQUENCY_TABLE={5,4,3,2,1};
	/**
	 * Counts down the decisions made while motionType is 0 before the sprite changes between
	 * waiting and wandering.
	 */
	byte idleTicks;static byte IDLE_TICKS=3;
	byte routeIndex;
	boolean advanceRoute=false;
	boolean waiting;   int stepsLeft;
	boolean stepWalking;boolean stopping,moved;
	ScriptRunner listener;
	String callbackTag;
	/**
	 * Direction names map to their index, for example "down" gives 2; any other text is parsed as
	 * a number.
	 */
	public static int indexOfDirection(String text){
		int i;
		for(i=0;i<DIR_NAMES.length;++i){
			if(text.equals(DIR_NAMES[i])){return i;}
		}
		return ScriptRunner.parseInt(text);
	}
	private static final byte MAX_LAYER=2;
	byte lastDir;
	public MovingSprite(GameMain game,int npcIndex){
		this.npcIndex=(byte)npcIndex;
		this.game=game;
	}
	/**
	 * The first part is the key and the second the value; unknown keys are ignored.
	 */
	public void parseProperty(String line){
		String parts[]=ScriptRunner.splitPair(line," ");
		if(parts[0].equals("name")){
			name=parts[1];
		} else if(parts[0].equals("isMotion")){
			motionType=(byte)ScriptRunner.parseInt(parts[1]);
		} else if(parts[0].equals("defaultPos")){
			// The shadow is drawn only when this value is 0.
			showShadow=ScriptRunner.parseInt(parts[1])==0;
		} else if(parts[0].equals("scriptVar")){
			// "null" means there is no saved slot; otherwise the second indexed piece is the row
			// in Flags.positions.
			scriptVarIndex=parts[1].equals("null")?-1:ScriptRunner.parseInt(ScriptRunner.splitIndexed(parts[1])[1]);
		} else if(parts[0].equals("attrib")){
			// Entries are separated by '^', and each one holds six comma-separated numbers.
			String attribStrings[]=ScriptRunner.splitString(parts[1],"^"),frameAttrs[];
			int entryCount=attribStrings.length;
			attribs=new int[entryCount][6];
			for(int i=0;i<entryCount;++i){
				frameAttrs=ScriptRunner.splitString(attribStrings[i],",");
				attribs[i][0]=ScriptRunner.parseInt(frameAttrs[0]);
				attribs[i][1]=ScriptRunner.parseInt(frameAttrs[1]);
				attribs[i][2]=ScriptRunner.parseInt(frameAttrs[2]);
				attribs[i][3]=ScriptRunner.parseInt(frameAttrs[3]);
				attribs[i][4]=ScriptRunner.parseInt(frameAttrs[4]);
				attribs[i][5]=ScriptRunner.parseInt(frameAttrs[5]);
				// The stored y becomes y - field4 + 16, so y 100 with field4 20 gives 96.
				attribs[i][2]=attribs[i][2]-attribs[i][4]+16;
			}
			// attribs[defaultDir] is read here, so the defaultDir line must come before attrib,
			// otherwise row 0 is used; a type of -1 stops before the image and position are set.
			if((spriteType=(byte)attribs[defaultDir][0])==-1){
				System.out.println("not find the Sprtie`s type!!   :: "+spriteType);
				return;
			}
			// The image is looked up by name, for example type 5 gives "s5".
			imageIndex=GameMain.findSpriteIndex("s"+spriteType);
			if(imageIndex==-1){System.out.println("not find the Sprite`s imageIndex!!");}

			posX=attribs[defaultDir][1];
			posY=attribs[defaultDir][2];
			facing=nextFacing=attribs[defaultDir][5];
			return;
		} else if(parts[0].equals("defaultDir")){defaultDir=ScriptRunner.parseInt(parts[1]);
		} else if(parts[0].equals("visible")){visible=ScriptRunner.parseBool(parts[1]);
		} else if(parts[0].equals("isPass")){passable=ScriptRunner.parseBool(parts[1]);
		} else if(parts[0].equals("speed")){speed=speedFactor=SPEED_TABLE[ScriptRunner.parseInt(parts[1])];//速度档次
		} else if(parts[0].equals("frequency")){frequency=FREQUENCY_TABLE[ScriptRunner.parseInt(parts[1])];
		}
	}
	public void reset(){
		// -1 is ACTION_WAIT, so every sprite starts out idle.
		state=-1;
		nextState=state;
		if(spriteType==32||spriteType==36){
			animFrame=0;
		} else {//静止帧是随机的
			animFrame=GameMain.randomUpTo(1);
		}
		frameCount=4;
		pauseTicks=0;
		frameCounter=0;
		routeIndex=0;
		route=null;
		if(scriptVarIndex!=-1){//存档位置不为空
			// A saved (0,0) counts as no save, so the attrib position is kept.
			if(Flags.positions[scriptVarIndex][0] != 0||
			Flags.positions[scriptVarIndex][1]!=0){
				//flag的第一和第二位
				//人的坐标
				posX=Flags.positions[scriptVarIndex][0];
				posY=Flags.positions[scriptVarIndex][1];
				//人的方向
				facing=(byte)Flags.positions[scriptVarIndex][2];//优先载入之前的坐标位置和方向
				nextFacing=(byte)facing;
			}
		}
		nextDir=currentDir=facing;
		// Lining the cell up with the position makes atCell true on the first step, so queued
		// state is applied at once.
		resetPos();
	}
	/**
	 * faceId must be 0..6, because it indexes the seven images in drawFace.
	 */
	public void showFace(int faceId){pendingFace=faceId;faceFrame=0;}
	public void drawFace(int x,int y,int depth) {
		if(pendingFace==-1){return;}
		// The source x moves 21 pixels every two draws, for example faceFrame 5 gives 42.
		ResourceGraphics.queueImageRegion((new short[]{
			87,88,89,90,91,92,93
		})[pendingFace],
			x,y,(((faceFrame)/(2)))*21,0,21,
			pendingFace==6?25:19,36,(byte)0,depth);
		// After seven draws the face clears and the waiting script is released.
		if(++faceFrame>=7){faceFrame=0;pendingFace=-1;
		notifyDone();}
	}
	//重置x,y
	public void resetPos(){cellX=posX;cellY=posY-1;}
	/**
	 * Without motion data this returns 0; a missing action row falls back to row 0, with animFrame
	 * wrapped by that row's length.
	 */
	private byte frameValue(byte action,byte column){
		if(FighterData.spriteMotions[spriteType]==null){
			return 0;
		}
		if(FighterData.spriteMotions[spriteType][action]==null){
			return FighterData.spriteMotions[spriteType][0][animFrame % FighterData.spriteMotions[spriteType][0].length][column];
		}
		return FighterData.spriteMotions[spriteType][action][animFrame][column];
	}
	//获得行动帧的翻转,载入帧的属性
	private void loadFrame(byte action,boolean flipH){
		frameIndex=frameValue(action,(byte)0);
		flipped=flipH?((byte)(frameValue(action,(byte)1)^1))
			:frameValue(action,(byte)1);
		offsetX=(byte)(frameValue(action,flipH?(byte)4
			:(byte)3)*-1);
		offsetY=(byte)(frameValue(action,(byte)5)*-1);//读取翻转帧信息
		if(pauseTicks<=0){pauseTicks=frameValue(action,(byte)2);}//停留时间
	}
	public void step(){
		moveCounter=0;sumX=0;sumY=0;
		// The sprite is on its cell when the pixels match the reserved cell and the feet are UNIT
		// below cellY.
		atCell=(posX==cellX)&&(posY==cellY+UNIT);//在脚所在点,y==cell即为脚所在点的坐标
		if(atCell){
			// A pending setWaiting turns walking into waiting at the next cell, unless a chase or
			// a step walk is running.
			if(state==ACTION_WALK&&waiting&&(!chasing&&!stepWalking)){setNextState(ACTION_WAIT);waiting=false;animFrame=0;}
			// States switch only here, so a sprite never changes action part way through a cell.
			if(nextState!=state){state=nextState;pauseTicks=0;animFrame=0;}
			// While the player has control, its walk direction is checked again at every cell so
			// it can slide around corners.
			if(Flags.controlEnabled&&state==ACTION_WALK && npcIndex==GameMain.activeNpc &&Flags.activeRunner==-1){
				setDirection(chooseTurn(lastDir));
			}
			facing=nextFacing;
			currentDir=nextDir;
			speedFactor=speed;
		}
		// currentDir是人物的方向
		stepPixels=MapView.tileW/speedFactor;
		switch(state){
			case ACTION_WALK:
				switch(currentDir){
					// Walk rows are 3 for down, 4 for up and 5 for the sides, with right drawn as
					// mirrored left.
					case DIR_UP:loadFrame((byte)4,false);break;
					case DIR_RIGHT:loadFrame((byte)5,true);break;
					case DIR_DOWN:loadFrame((byte)3,false);break;
					case DIR_LEFT:loadFrame((byte)5,false);break;
					default:break;}
				// Movement follows facing rather than currentDir, and the two can differ.
				dx=facing==DIR_RIGHT?1:facing==DIR_LEFT?-1:0;//可能朝向与方向错向
				dy=facing==DIR_DOWN?1:facing==DIR_UP?-1:0;
				// Fast walkers, those moving at least 8 pixels at a time, leave an effect on odd
				// frames.
				if(stepPixels>=8&&animFrame%2==1){
					EffectManager.addEffect(
						posX+8,
						posY - 4,21,0,
						31);
				}
				// The next cell is reserved only at a boundary; if it is blocked, moved stays
				// false and the pixels do not advance.
				if(atCell){
					moveBy(dx*MapView.tileW,dy*MapView.tileW);
					if(stepsLeft>0){--stepsLeft;}
				}//dx,dy为前进单位
				// Pixels advance once every frequency calls. For example, with a tileW of 16,
				// stepPixels 4 and frequency 2, a cell takes four moves, which is 8 calls.
				if(moved&&frameCounter==0){
					posX+=dx*stepPixels;
					posY+=dy*stepPixels;
				}
				if(++frameCounter>=frequency){frameCounter=0;
					--pauseTicks;
					if(pauseTicks<=0){++animFrame;
					}//播放行动帧,动画
					// frameCount is set to 4 by reset.
					if(animFrame==frameCount){//帧已经播完
						animFrame=0;
						pauseTicks=0;}
				}
				break;
			case ACTION_WAIT://停滞帧的播放,表现
				switch(currentDir){
					case DIR_UP:loadFrame((byte)1,false);break;
					case DIR_RIGHT:loadFrame((byte)2,true);break;
					case DIR_DOWN:loadFrame((byte)0,false);break;
					case DIR_LEFT:loadFrame((byte)2,false);break;
					default:break;}
				waiting=false;
				--pauseTicks;
				if(pauseTicks<=0){++animFrame;}
				// The idle loop length comes from motion row 0.
				if(animFrame==(FighterData.spriteMotions[spriteType]==null?0:FighterData.spriteMotions[spriteType][0].length)){
					animFrame=0;
					pauseTicks=0;}
				break;
			default://攻击帧,表现
				// Any other action plays motion row state, mirrored when the sprite faces right,
				// and repeats after each run.
				loadFrame(state,currentDir==DIR_RIGHT);
				if (spriteType==6&&state==ACTION_CHASE) {
					// While this chase plays, cellY and posY both rise by the eight offsets, 32
					// pixels over one run, so the row must have at most eight frames.
					int yOffsets[]={-6,-5,-3,-2,-2,-3,-5,-6};
					cellY+=yOffsets[animFrame];
					posY+=yOffsets[animFrame];
				}
				// A missing row counts as row 0, and missing motion data gives length 0, so the
				// run ends on the first call.
				if(++animFrame>=(FighterData.spriteMotions[spriteType]==null?0:FighterData.spriteMotions[spriteType][FighterData.spriteMotions[spriteType][state]==null?0:state].length)){
					switch(state){
						case ACTION_CHASE:
							if (spriteType==6) {
								posX=cellX;
								posY=cellY+UNIT;
								setNextState(ACTION_WAIT);
							}
							animFrame=0;break;
						// Hide ends in waiting, and any other action simply loops.
						case ACTION_HIDE:setNextState(ACTION_WAIT);break;
						default:     animFrame=0;break;
					}
					// With holdState, the script is released when the first full run ends.
					if(stopping){notifyDone();stopping=false;}
				}
				break;}
		sumX+=posX;sumY+=posY;//更新x.yy坐标
		updateByMotionType();
		//根据运动类型更新坐标
	}
	/**
	 * motionType -1 sprites are also blocked by yaoAt hits.
	 */
	public boolean canMoveTo(int testX,int testY){
		MapView viewport=GameMain.viewport;
		return viewport.isWalkable(testX,testY)&&game.findNpcAt(testX,testY)==-1&&
			viewport.hitTestObject(testX,testY)==-1&&
			(motionType!=-1||viewport.yaoAt(testX,testY)==-1);
	}
	/**
	 * Completion is checked before step so the sprite stops on the cell it has just reached.
	 */
	public void tick(){
		if(stepWalking){
			// Scripted moves finish only after stepsLeft cells and on a cell boundary.
			if(stepsLeft==0&&posX==cellX&&posY==cellY+UNIT){
				setNextState(ACTION_WAIT);stepWalking=false;
				// The facing is kept as the direction it walked in, including a reversed facing
				// set by walkSteps.
				nextFacing=currentDir;
				notifyDone();
			}
		} else if(chasing){
			//追击目标,用于在人物走到目标点后停止
			if(posX<targetX){setDirection(DIR_RIGHT);
			} else if(posX>targetX){setDirection(DIR_LEFT);
			} else if(posY<targetY){setDirection(DIR_DOWN);
			} else if(posY>targetY){setDirection(DIR_UP);
			} else {setNextState(ACTION_WAIT);chasing=false;
				// While Player2.screenState is 46 the chase ends without releasing the script.
				if(Player2.screenState !=46){notifyDone();
				}}
		}
		step();
	}
	/**
	 * Which FighterData tables exist for the type decides the draw path: a plain image, a clip by
	 * frameIndex, or frame bytes.
	 */
	public void render(){
		if(!visible||imageIndex==-1){return;}
		// The shadow ellipse is centred under the feet at posX+8.
		if(showShadow){
			game.drawEllipse(posX+0+8,
				posY-4 - 4+4,16,8,0x232323,posY+30);//pos标记
		}
		if(FighterData.spriteClips[spriteType]==null){
			if(FighterData.spriteMotions[spriteType]==null){
				if(spriteType==31){//特殊图片
					ResourceGraphics.queueImage(imageIndex,
						posX+(16-
							ResourceGraphics.getImage(imageIndex).getWidth())/2+0,
						posY-4   +4,36,
						flipped==0?(byte)0:(byte)1,
						posY+30);
				} else if(spriteType==35){
					ResourceGraphics.queueImageRegion(237,
						posX+0+offsetX+8,
						posY-4+offsetY,
						Player2.blinkTick % 4<2?0:14,0,14,35,
						36,(byte)0,1500);
				} else {
					ResourceGraphics.queueImage(imageIndex,
						posX+(16-
							ResourceGraphics.getImage(imageIndex).getWidth())/2+0,
						posY- 4   +4,36,(byte)0,
						posY+30);
				}
			} else {
				ResourceGraphics.queueImage(imageIndex,
					posX+0+offsetX+8,
					posY-4+offsetY-4+4,
					36,(byte)0,posY+30);
			}
		} else if(FighterData.spriteFrames[spriteType]==null){//图片的帧
			ResourceGraphics.queueImageBytes(imageIndex,
				posX+0+offsetX+8,
				posY-4+offsetY-4+4,
				FighterData.spriteClips[spriteType][frameIndex],36,
				flipped==0?(byte)0:(byte)1,
				posY+30);
		} else {
			// When Flags.values[53] is 1 and [54] is 0, an extra copy is queued first; types 0 and
			// 3 use depth posY+9000.
			if(Flags.values[53]==1&&Flags.values[54]==0){
				if(spriteType==0||spriteType==3){
					ResourceGraphics.drawFrameBytes(imageIndex,
						FighterData.spriteFrames[spriteType],
						FighterData.spriteClips[spriteType],
						posX+0+offsetX+8,
						posY-4+offsetY-4+4,
						frameIndex,flipped!=0,posY+9000);
				} else {
					ResourceGraphics.drawFrameBytes(imageIndex,
						FighterData.spriteFrames[spriteType],
						FighterData.spriteClips[spriteType],
						posX+0+offsetX+8,
						posY-4+offsetY-4+4,
						frameIndex,flipped!=0,posY+30);
				}
			}
			ResourceGraphics.drawFrameBytes(imageIndex,
				FighterData.spriteFrames[spriteType],
				FighterData.spriteClips[spriteType],
				posX+0+offsetX+8,
				posY- 4+offsetY-4+4,
				frameIndex,flipped!=0,
				spriteType==34?30:posY+30);
		}
		// Any pending face is drawn 40 pixels above the sprite.
		drawFace(posX,posY - 40,posY+30);
		if(spriteType==36&&Player2.blinkTick%8==0){
			EffectManager.addEffect(
				posX+7,
				posY-4 - 8,
				32,0,
				posY+30+1);
		}
	}
	/**
	 * Indexes past the table are ignored, and speedFactor picks up the new speed only at the next
	 * cell.
	 */
	public void setSpeedIndex(int index){if(index>=SPEED_TABLE.length){return;}speed=SPEED_TABLE[index];}
	public void setFrequencyIndex(int index){
		if(index>=FREQUENCY_TABLE.length){return;}
		frequency=FREQUENCY_TABLE[index];
	}
	//随机游走
	void wander(){
		byte dirPool[]={
			DIR_UP,DIR_DOWN,DIR_LEFT,DIR_RIGHT
		};
		byte statePool[]={
			ACTION_WAIT,ACTION_WAIT,ACTION_WAIT,ACTION_WALK,
			ACTION_WALK,ACTION_WALK
		};
		setDirection(dirPool[
			GameMain.randomUpTo(dirPool.length-1)]);
		int wanderY,wanderX;
		wanderX=nextFacing==DIR_RIGHT?1:nextFacing==DIR_LEFT?-1:0;
		wanderY=nextFacing==DIR_DOWN?1:nextFacing==DIR_UP?-1:0;
		int destX=cellX+wanderX*MapView.tileW,
			destY=cellY+wanderY*MapView.tileH;//以脚为定位
		setNextState(statePool[GameMain.randomUpTo(statePool.length-1)]);
		if(nextState==ACTION_WALK){
			if(!canMoveTo(destX,destY)){
				setNextState(ACTION_WAIT);
			}
		}
	}
	//根据运动类型来行动
	void updateByMotionType(){
		// -1 means no automatic motion; 0 wanders, 1 loops a route, and 2 walks a route as a guard
		// with a sight area.
		if(motionType==-1){return;}
		switch(motionType){
			case 0:
				// Decisions are made only at animFrame 0, the start of an animation loop.
				if(animFrame==0){switch(state){
						case ACTION_WALK:
							if(idleTicks>0){--idleTicks;setNextState(ACTION_WALK);
							} else {setNextState(ACTION_WAIT);idleTicks=IDLE_TICKS;
							}
							break;
						case ACTION_WAIT:
							if(idleTicks>0){--idleTicks;
							} else {wander();idleTicks=nextState==ACTION_WALK?
								(byte)1:IDLE_TICKS;}
							break;
						default:break;}
				}
				break;
			// Route following pauses while GameMain.raceOver holds and pendingEvent equals
			// ACTION_SLEEP.
			case 1: if (GameMain.raceOver&&GameMain.pendingEvent==
				ACTION_SLEEP)break;
				// route must hold at least one point, since reset sets it to null.
				targetX=route[routeIndex][0];
				targetY=route[routeIndex][1];
				if(posX<targetX){setDirection(DIR_RIGHT);
				} else if(posX>targetX){setDirection(DIR_LEFT);
				} else if(posY<targetY){setDirection(DIR_DOWN);
				} else if(posY>targetY){setDirection(DIR_UP);
				} else {setNextState(ACTION_WAIT);
					// Points are visited in a cycle, so with three points index 2 goes back to 0.
					routeIndex=(byte)((routeIndex+1)%route.length);}
				if(state!=ACTION_WALK){setNextState(ACTION_WALK);}break;
			case 2:
				targetX=route[routeIndex][0];
				targetY=route[routeIndex][1];
				// Draws the sight area in front and starts the guard battle once the player is inside it.
				if(facing==DIR_LEFT|| facing==DIR_RIGHT){//是碰撞检测
					drawSight(facing==DIR_LEFT?posX-46: posX+12,posY,facing==DIR_LEFT?(byte)0:(byte)1,1,posY+50);
					if(playerInside(posX-46,posY+3,52,27)&&facing==DIR_LEFT ){startGuardBattle();
					} else if(playerInside(posX+12, posY+3, 52, 27)&&facing==DIR_RIGHT){startGuardBattle();
					}
				} else if(facing==DIR_UP|| facing==DIR_DOWN){
					drawSight(posX-8,
						facing==DIR_UP?posY-18: posY+50,
						facing==DIR_UP?(byte)0:(byte)2,
						2,facing==DIR_UP?posY: posY+50);
					if(playerInside(posX-8, posY-38, 34, 50)&&facing==DIR_UP){startGuardBattle();
					} else if(playerInside(posX-8, posY+46, 34, 50)&&facing==DIR_DOWN){startGuardBattle();
					}
				}
				// advanceRoute is set only on a Player2.blinkTick that is a multiple of 50 while
				// the guard is not walking, so the guard lingers at a point until then.
				if(state==ACTION_WALK){
					advanceRoute=false;
				} else {
					setNextState(ACTION_WALK);
					if(Player2.blinkTick%50==0){
						advanceRoute=true;
					}
				}
				if(posX<targetX){setDirection(DIR_RIGHT);
				} else if(posX>targetX){setDirection(DIR_LEFT);
				} else if(posY<targetY){setDirection(DIR_DOWN);
				} else if(posY>targetY){setDirection(DIR_UP);
				} else {
					setNextState(ACTION_WAIT);
					if(advanceRoute){
						routeIndex=(byte)((routeIndex+1)%route.length);
					}
				}
				break;
			default:
				break;}
	}
	/**
	 * Starts the battle with enemy 64, then hides the sprite and releases its image.
	 */
	void startGuardBattle(){
		GameMain.queueEnemy(64);
		GameMain.startQueuedBattle(true,false);
		ScriptRunner.resetPlayerState();
		hide();
	}
	public void drawSight(int sightX,int sightY,byte mirror,int type,int depth){
		if(!visible){return;}
		ResourceGraphics.queueImage(type==1?249:250,
			sightX,sightY,36,mirror,depth);
	}
	public boolean playerInside(int x,int y,int w,int h){
		if(!visible){return false;}
		// The player is npcs[0], tested as a 16 by 26 box.
		MovingSprite player=game.npcs[0];
		return ResourceGraphics.rectsOverlap(
			player.posX,player.posY,16,26,x,y,w,h);
	}
	public void onKey(int key){
		// Keys are ignored while a chase, held action or step walk is running.
		if(chasing||stopping||stepWalking){return;}
		if(!Flags.controlEnabled){return;}
		// Each direction accepts a number key and an arrow key.
		switch(key){case Player2.KEY_NUM6:case Player2.KEY_RIGHT:
			setNextState(ACTION_WALK);
			// lastDir is applied through chooseTurn at the next cell.
			lastDir=DIR_RIGHT;
			resumeIdle();break;
		case Player2.KEY_NUM8:case Player2.KEY_DOWN:
			setNextState(ACTION_WALK);
			lastDir=DIR_DOWN;
			resumeIdle();break;
		case Player2.KEY_NUM4:case Player2.KEY_LEFT:
			setNextState(ACTION_WALK);
			lastDir=DIR_LEFT;
			resumeIdle();break;
		case Player2.KEY_NUM2:case Player2.KEY_UP:
			setNextState(ACTION_WALK);
			lastDir=DIR_UP;
			resumeIdle();break;
		default:break;}
	}
	public void resumeIdle(){
		waiting=false;
		if(state==ACTION_WAIT){animFrame=0;}
	}
	public void setWaiting(){if(!Flags.controlEnabled){return;}waiting=true;}//发呆
	public void setNextState(int newState){nextState=(byte)newState;} 
	public void setDirection(int dir){
		// Both values take effect at the next cell boundary in step.
		nextDir=nextFacing=dir;
	}
	public void setTarget(int x,int y){
		targetX=x;
		targetY=y;
		setNextState(ACTION_WALK);
		chasing=true;//追击 for每一帧
	}
	public void walkSteps(boolean turn,int cellCount){
		// Adding 2 modulo 4 reverses the facing, for example right 1 becomes left 3.
		if(turn){nextFacing=(facing+2)%4;}
		stepsLeft=cellCount;
		setNextState(ACTION_WALK);
		stepWalking=true;
	}
	public void holdState(int newState){stopping=true;setNextState(newState);} 
	/**
	 * Sets every direction field at once and realigns the cell, so the move takes effect with no
	 * walk.
	 */
	public void place(int x,int y,int dir){
		visible=true;
		posX=x;posY=y;
		facing=dir;
		nextDir=dir;
		nextFacing=dir;
		currentDir=dir;
		resetPos();
	}
	public void hide(){visible=false;
		// render checks visible before it uses the image.
		ResourceGraphics.releaseImage(imageIndex);
	}
	public void moveBy(int dx,int dy){
		// The cell is reserved first, and step then slides the pixels toward it.
		if(canMoveTo(cellX + dx,cellY + dy)){
			cellX += dx;cellY += dy;moved=true;
		} else {
			moved=false;
		}
	}
	public void setListener(ScriptRunner runner,String tag){
		listener=runner;callbackTag=tag;
	}
	public void notifyDone(){
		// The listener is cleared after use, so each registration is released only once.
		listener.advanceTo(callbackTag);
		listener=null;callbackTag=null;
	}
	public int getCellX(){return cellX;}
	public int getBottomRow(){return cellY+UNIT;}
	/**
	 * Returns 1 or 2 for the first passable offset, or Integer.MAX_VALUE when neither is passable.
	 */
	int probeDistance(int x,int y,int dx,int dy){
		int i=1;
		for(;i<=2;++i){
			if(canMoveTo(x+dx*i,y+dy*i)){return i;}
		}
		return Integer.MAX_VALUE;}
	/**
	 * At most two cells are checked, however large steps is.
	 */
	boolean canMoveSteps(int dx,int dy,int steps){int i=1;for(;i<=Math.min(steps,2);++i){
		if(!canMoveTo(cellX+dx*i,cellY+dy*i)){return false;}
	}return true;}
	//前方受阻时,尝试转向更近的可通行一侧
	byte chooseTurn(byte curDir){
		// The way ahead is kept when it is free or is blocked only by an NPC or a yaoAt hit.
		// Otherwise the nearer side with a clear path is chosen: for up or down, a free cell at
		// minus 1 and nothing at plus gives DIR_LEFT; equal distances keep curDir.
		int dirX=curDir==DIR_RIGHT?1:curDir==DIR_LEFT?-1:0;
		int dirY=curDir==DIR_DOWN?1:curDir==DIR_UP?-1:0;
		int nextX=cellX+dirX*MapView.tileW,nextY=cellY+dirY*MapView.tileH;
		if(canMoveTo(nextX,nextY)||game.findNpcAt(nextX,nextY)!=-1||game.viewport.yaoAt(nextX,nextY)!=-1){
			return curDir;
		}
		int minusDist,plusDist;
		switch(curDir){case DIR_UP:case DIR_DOWN:
			{minusDist=probeDistance(nextX,nextY,-MapView.tileW,0);plusDist=probeDistance(nextX,nextY,MapView.tileW,0);
				if(minusDist<plusDist&&canMoveSteps(-MapView.tileW,0,minusDist)||
					(minusDist>plusDist&&minusDist<=2&&canMoveSteps(-MapView.tileW,0,minusDist)&&
						!canMoveSteps(MapView.tileW,0,plusDist))){return DIR_LEFT;
				}
				if(plusDist<minusDist&&canMoveSteps(MapView.tileW,0,plusDist)||
					(minusDist<plusDist&&plusDist<=2&&canMoveSteps(MapView.tileW,0,plusDist)&&
						!canMoveSteps(-MapView.tileW,0,minusDist))){return DIR_RIGHT;
				}
				break;}
			case DIR_RIGHT:case DIR_LEFT:
				{minusDist=probeDistance(nextX,nextY,0,-MapView.tileW);plusDist=probeDistance(nextX,nextY,0,MapView.tileW);
					if(minusDist<plusDist&&canMoveSteps(0,-MapView.tileW,minusDist)||
						(minusDist>plusDist&&minusDist<=2&&canMoveSteps(0,-MapView.tileW,minusDist)&&
							!canMoveSteps(0,MapView.tileW,plusDist))){return DIR_UP;}
					if(plusDist<minusDist&&canMoveSteps(0,MapView.tileW,plusDist)||
						(minusDist<plusDist&&plusDist<=2&&canMoveSteps(0,MapView.tileW,plusDist)&&
							!canMoveSteps(0,-MapView.tileW,minusDist))){return DIR_DOWN;}
					break;}
			default:break;}
		return curDir;}
}
