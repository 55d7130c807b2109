/*
 * Runs one level of a snake game drawn on a 128 by 160 area: setup fills a 100-entry spawn list
 * with random item kinds and scatters ten copies of each target piece into it, update() advances
 * collisions, timed events, pickups, recycling, spawning and drift once per tick, and vPaint()
 * draws the board, snakes, items and HUD. The constructor must set level and game before dtwi()
 * runs, because setupBoard() reads both. Pickups flow through onPickup(), which packs piece kinds
 * into a pickup history and scores combo patterns, while an item that passes the first snake moves
 * to the drifting list through recycleItem(). Shared state links the methods: i is the loop
 * counter of vPaint and its helpers, landscape doubles as update()'s loop index, and CT and cd
 * drive the screen-edge animation started by handleInput() or scheduleBossAttack().
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SnakeGame {

    /** Lane assigned to each item kind when it is spawned. */
    private int[] pm={0,0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24};

    /**
     * Base speed per item kind, indexed by FoodItem.kind; adjustSpeedForLevel adds 0 to 3 by
     * level, so kind 4 (base 2) on level 7 moves at 3.
     */
    private int[] itemSpeed = {0,4,4,4,2,4,4,2,6,6,2,4,4,4,2,4,4,4,6,2,6,2,4,1,1,1,1,1,1};
    /**
     * Velocity per item kind, applied by spawnFood; the kind-25 bonus item from spawnBonusPickout
     * is not given a value from this table.
     */
    private int[] itemVelocity = {0,70,65,85,150,90,110,50,200,180,167,60,80,95,110,55,50,100,-100,-50,-150,-200,
            0,0,0,0,0,0};

    /*--- Collision damage table (attacker type) × (defender type). ---*/
    private int[][] collisionDamage = {
        { 5, 10, 15 },
        { 5,  5, 10 },
        { 5,  5,  5 },
    };

    /** Shared loop counter used by the painting helpers. */
    private int i;

    /** Landscape roll; also reused as the loop counter in update(). */
    private int landscape;

    /**
     * Loop index and counter for the combo pattern scans in onPickup; both are overwritten on
     * every scan.
     */
    private int matchIndex;
    private int matchCount;

    /**
     * Level fixed at construction; it picks the piece count, landscape, speed ramp and difficulty
     * tier.
     */
    private int level;

    /** Kinds of the items to spawn, in order. */
    private int[] lvl;
    /**
     * Index of the next lvl entry used by spawnFood; it wraps to 0 after the last of the 100
     * entries, so the spawn order repeats.
     */
    private int slideCount;

    /** Recent pickup history packed four bits per pickup (newest in low nibble). */
    private int pieceBits;

    /** Patterns matched against the low byte of the pickup history. */
    public int[] lowBytePatterns = {245,95,51};

    /** Patterns matched against the low twelve bits of the pickup history. */
    public int[] midPatterns = {1092,700,715,2860,3010,3250,3115,2303,4088,3983};

    /** Patterns matched against the whole pickup history. */
    public int[] fullPatterns = {61098,60138,44718,43758};

    /** Low-byte patterns that put the snake into the penalty state. */
    private int[] shortPatterns = {18,33};

    /** Items that passed the snake and drift on the board. */
    private Vector spawnedItems;

    /**
     * Items moving toward the snakes; each update steps them, checks pickups, and hands at most
     * one item that passed the first snake to recycleItem.
     */
    public Vector items;

    /**
     * Fixed step tables given to items blown by a type-2 snake in eatNearby; the same arrays are
     * assigned to every such item rather than copied.
     */
    private int _Path_x[] = {0,0,0,1,1,1,1,1,1,1,1,1,1,0};
    private int _Path_y[] = {0,0,0,-2,-2,-3,-3,-4,-4,-3,-1,-1,-1,0,0,0};
    private int _Path_wave[] = {-1,-1,-1,-2,-2,-2,-2,-4,-4,-4,-4,-4,-5,-5,-5,-5,-5};

    /** True while the combo icon is shown. */
    private boolean iSF;

    /**
     * Scratch reference for the item being built by spawnFood or spawnBonusPickout; it is cleared
     * after each use.
     */
    private FoodItem currentitem;

    /** Tile row used for the ground strip. */
    public static int ft;

    /**
     * landscape() sets at most one of sparse, dence and fast; they choose the ground tile, and
     * dence also turns on the y drift in update().
     */
    public boolean sparse;

    public boolean dence;

    public boolean fast;

    /**
     * First snake, always created; it takes input, sets the recycle threshold and alone wears down
     * piece health.
     */
    public SnakeHead head;
    /**
     * Second snake, created only when game.modeMenu[0] is 1; null otherwise, and each use in this
     * class checks for null.
     */
    public SnakeHead secondHead;

    /**
     * GameScreen.totalTime of the last regular spawn, compared against spawnInterval in update().
     */
    public long lastSpawn;
    public int spawnInterval=1500;

    /**
     * GameScreen.totalTime of the last timed event; scheduleBossAttack runs once more than
     * eventInterval has passed.
     */
    public long lastFx;

    public GameScreen game;
    public Image[] images = new Image[3];

    /**
     * Both tables hold rows of four values for drawRegion, with [2] used as the width and [3] as
     * the height when tiles are spaced.
     */
    public short[][] digitRects, tileRects;

    public Random random;

    private int eventInterval=20000;

    /**
     * Tier 0 to 3 from vsetDifficulty; tier 0 gets no timed events.
     */
    private int difficulty;

    /**
     * Set by scheduleBossAttack and consumed by the next update(), which spawns one bonus item and
     * clears it.
     */
    private boolean multiSpawn;

    /** True while the map-displace effect is shown on screen. */
    private boolean _iSF;

    /**
     * Remaining ticks of the map-displace effect; triggerMapDisplace sets 50, and update() nudges
     * items while it is above zero.
     */
    private int _Pathisf;

    /**
     * Position of the displace effect: x is px1 or px2 and also picks the nudge direction and
     * sprite row, y is the centre of the nudged band.
     */
    private int _Pathho_x;
    private int _Pathho_y;

    /** Left and right x positions the effect may start from. */
    private int px1=0;
    private int px2=128;

    private int dropTime;

    public boolean started;

    /** Growth granted by item kind 17. */
    public int growBonus = 15;

    public static int Strength_ID=25;

    /** Sprite cell drawn beside each piece counter. */
    public static int icon=35;

    public static int menu=37;

    public static int timer=36;

    /** True while the screen-edge animation runs. */
    private boolean Strength=false;
    /**
     * State of the screen-edge animation: 1 slides the tiles in, 0 holds them, -1 slides them out;
     * cd is its progress counter.
     */
    private int CT=0;
    private int cd=0;

    /**
     * Incremented on each board setup and each spawn.
     */
    public int tapTimes;

    /**
     * Distinct piece kinds to collect, one to four of them, each from 1 to 15 but never 6, 9 or
     * 13.
     */
    public int[] pieceIds;

    /**
     * Remaining health per piece slot, parallel by index to pieceIds; each starts at 4 to 6 and
     * damagePiece stops at 0.
     */
    public int[] pieceHealth;

    /**
     * Frame counters for the dense-board sprite (ec2, kept in 0..2) and the displace sprite (ec,
     * used mod 3).
     */
    private int ec2=0;
    private int ec=0;

    /** Icon cells shown for each combo tier. */
    public int[] comboIcons = {0,1,2,3,4,5,6,7,8,9};
    /**
     * Combo icon tier set by onPickup; vPaintNumdd draws row iSFc-1 of the icon table while iSF is
     * true and iSFc is at least 1.
     */
    public int iSFc=0;

    /** Background color pairs. */
    public int[][] colors = {{0xBBFDFF,0xFDB8E6},{0xFFFE8C,0xFEEAAA},
            {0xFFFE8C,0xCCFFCC},{0x0874,0x8A93B0}};
    /**
     * Background fill color and checker color used by vPaintBg.
     */
    public int bc;
    public int gc;

    /**
     * Builds a fresh board: creates the snakes, sets the landscape flags, picks the target pieces
     * by level and fills lvl, the 100-entry spawn order. Levels 1-3 get one piece, 4-6 two, 7-9
     * three, and any other level four.
     */
    private void setupBoard() ///随机生成道具
    {
        tapTimes++;

        head = new SnakeHead(this,false);
        if(game.modeMenu[0]==1)
            secondHead=new SnakeHead(this,true);
        landscape();
        // ids holds the piece kind placed in each of the 100 slots and idFlag marks slots already
        // taken, so pieces never overwrite each other.
        lvl=new int[100];
        int ids[]=new int[100];
        boolean idFlag[]=new boolean[100];

        for(i=0;i<ids.length;i++){
            ids[i]=0;
            idFlag[i]=false;
        }
        switch(level){
            case 0x1:
            case 0x2:
            case 0x3:
                pieceIds=new int[1];

                // Rerolls until Add accepts the kind; later pieces also reroll on any kind already
                // chosen, keeping all pieces distinct.
                do {
                    pieceIds[0] =  Math.abs(random.nextInt())%15+1;
                }	while (Add(pieceIds[0]));

                scatterPieces(pieceIds, ids, idFlag);
                break;
            case 0x4:
            case 0x5:
            case 0x6:
                pieceIds=new int[2];
                do {
                    pieceIds[0] =  Math.abs(random.nextInt())%15+1;
                }	while (Add(pieceIds[0]));

                do {
                    pieceIds[1] =  Math.abs(random.nextInt())%15+1;
                }	while (pieceIds[1] == pieceIds[0] || Add(pieceIds[1]));

                scatterPieces(pieceIds, ids, idFlag);
                break;
            case 0x7:
            case 0x8:
            case 0x9:
                pieceIds=new int[3];
                do {
                    pieceIds[0] =  Math.abs(random.nextInt())%15+1;
                }	while (Add(pieceIds[0]));

                do {
                    pieceIds[1] =  Math.abs(random.nextInt())%15+1;
                }	while (pieceIds[1] == pieceIds[0]||Add(pieceIds[1]))
                        ;
                do {
                    pieceIds[2] =  Math.abs(random.nextInt())%15+1;
                }	while (pieceIds[2] == pieceIds[0] || pieceIds[2] == pieceIds[1]||Add(pieceIds[2]));
                scatterPieces(pieceIds, ids, idFlag);
                break;
            default:
                pieceIds=new int[4];
                do {
                    pieceIds[0] =  Math.abs(random.nextInt())%15+1;
                }	while (Add(pieceIds[0]));

                do {
                    pieceIds[1] =  Math.abs(random.nextInt())%15+1;
                }	while (pieceIds[1] == pieceIds[0]||Add(pieceIds[1]))
                        ;
                do {
                    pieceIds[2] =  Math.abs(random.nextInt())%15+1;
                }	while (pieceIds[2] == pieceIds[0] || pieceIds[2] == pieceIds[1]||Add(pieceIds[2]));
                do {
                    pieceIds[3] = Math.abs(random.nextInt())%15+1;
                }	while (pieceIds[3] == pieceIds[0] || pieceIds[3] == pieceIds[1]|| pieceIds[3] == pieceIds[2] ||Add(pieceIds[3]))
                        ;
                scatterPieces(pieceIds, ids, idFlag);
                break;
        }
        // Slots left at 0 get a random kind 1 to 21; with four pieces, 40 slots are fixed and 60
        // random.
        for(i=0;i<100;i++){
            if(ids[i]!=0)lvl[i]=ids[i];
            else lvl[i] = Math.abs(random.nextInt()) % 21 + 1;//1-21
        }
    }

    private static boolean Add(int Type)///判断是否是指定类型的物体
    {
        // Kinds 6, 9 and 13 are kept out of the target pieces by the reroll loops in setupBoard.
        return (Type==6||Type==9||Type==13);
    }

    private void vPaintNumdd(Image img, short[][] image_table,int x,int y ) {
        // Combo tiers start at 1, so row iSFc-1 of the table is drawn and iSFc 0 draws nothing.
        if(iSF && iSFc>=1){
            GameScreen.drawRegion(img, image_table[iSFc-1][0],image_table[iSFc-1][1],
                       image_table[iSFc-1][2],image_table[iSFc-1][3],x,
                       y, 0);
        }
    }

    /** Places ten copies of every piece at free random slots. */
    private void scatterPieces(int[] pieces, int[] slots, boolean[] taken)
    {
        // Each piece gets exactly ten slots; the retry loop finds a free slot because at most 40
        // of the 100 are ever taken.
        for(int k = 0; k < pieces.length; k++){
            for(int n = 0; n < 10; n++){
                int j;
                // Draws slot indices 0..99 until one is free.
                for(j = Math.abs(random.nextInt()%100); taken[j]; j = Math.abs(random.nextInt()%100)){//防止覆盖
                }
                slots[j] = pieces[k];//随机放置赋予道具
                taken[j] = true;
            }
        }
    }

    public void startGame()
    {
        // Sets the round timer to 150000, which vPaint draws while it is above 0.
        game.timer = 150*1000;
        started=true;
    }

    private void landscape()
    {

        // Flags are cleared first so a level outside every band keeps all three false, as levels 1
        // and 2 do.
        sparse=false;
        fast=false;
        dence=false;
        if( 3<=level &&  level<=5 ) sparse=true;
        if( 6<=level &&  level<=9 )dence=true;
        if( 10<=level &&  level<=13 )fast=true;

        if( level>13){
            // Above level 13 a roll of 0..100 picks the landscape: 0-24 none, 25-49 sparse, 50-74
            // dense, 75-99 fast, 100 none.
            landscape=Math.abs(random.nextInt()%101);
            if( 25<=landscape && landscape<50 ) sparse=true;
            if( 50<=landscape && landscape<75 ) dence=true;
            if( 75<=landscape && landscape<100 ) fast=true;
        }

    }

    /**
     * level and game must be set before dtwi(), since setupBoard reads both; dtwi also creates
     * random, which the pieceHealth loop below needs.
     */
    public SnakeGame(GameScreen game,int le)
    {
        level = le;
        this.game=game;
        dtwi();
        images = null;
        images =this.game.getHudImages();
        digitRects = this.game.foodFrames;
        tileRects = this.game.digitFrames;
        vsetDifficulty();
        spawnedItems = new Vector(10);
        pieceHealth = new int[4];
        // All four health slots are filled even when fewer pieces exist; each gets 4, 5 or 6.
        for(int i1 =0; i1 <4; i1++)
            pieceHealth[i1] = Math.abs(random.nextInt())%3+4;
    }

    /** Reduces the matching piece's remaining health, when it is in the active set. */
    private void damagePiece(int key)
    {
        int i1;
        // Piece kinds are distinct, so at most one slot matches, and kinds outside pieceIds change
        // nothing.
        for(i1=0; i1<pieceIds.length; i1++){
            if(pieceIds[i1]==key){
                if(pieceHealth[i1]<1)continue;
                pieceHealth[i1]--;
            }
        }
    }

    private void dtwi() {
        // Resets per-board state, then sets up the board, starts the timer and picks the ground
        // tile; random must exist before setupBoard uses it.
        pieceBits=0;

        items = new Vector(10);
        slideCount=0;
        random = new Random();
        setupBoard();
        setFrame(Math.abs(random.nextInt()%5));
        startGame();
        vsetframe();
        Math.abs(random.nextInt());

    }

    private void vsetframe() {
        // Starts from 15 and lets the landscape flag override; since at most one flag is set, fast
        // gives 17, sparse 16, dense or none 15.
        ft=15;
        if(fast)ft=17;
        if(dence)ft=15;
        if(sparse)ft=16;
    }

    private static int defaultFoodLevel()
    {
        return 1;
    }

    /** Applies the per-level speed ramp. */
    private void adjustSpeedForLevel(FoodItem item )
    {
        // Adds 0 below level 5, 1 for 5-9, 2 for 10-13 and 3 from 14 on to the kind's base speed.
        if(level<5)item.setSpeed(itemSpeed[item.kind]);
        if(5<=level &&level<10)item.setSpeed(itemSpeed[item.kind]+1);
        if(10<=level &&level<14)item.setSpeed(itemSpeed[item.kind]+2);
        if(14<=level)item.setSpeed(itemSpeed[item.kind]+3);
    }

    /**
     * Spawns the next kind from lvl in its lane at one of five rows, y = 10 + 19*r for r 0..4, so
     * 10, 29, 48, 67 or 86.
     */
    private void spawnFood() {
        // Wraps the spawn index so lvl repeats after 100 items.
        if(slideCount>=lvl.length){
            slideCount=0;
        }
        currentitem=null;
        currentitem = new FoodItem(lvl[slideCount]);
        currentitem.setLane(pm[currentitem.kind]);
        adjustSpeedForLevel(currentitem);
        currentitem.setVelocity(itemVelocity[currentitem.kind]);
        currentitem.y=10+19*Math.abs(random.nextInt()%5);

        items.addElement(currentitem);
        currentitem=null;
        tapTimes++;
        slideCount++;
    }

    /**
     * Spawns a kind-25 item, which eatNearby skips and which shields the snake on pickup; its row
     * is 10 + 35*r, from 10 up to 150.
     */
    private void spawnBonusPickout() {
        currentitem=null;
        currentitem = new FoodItem(25);
        currentitem.setLane(pm[currentitem.kind]);
        adjustSpeedForLevel(currentitem);
        currentitem.y=10+35*Math.abs(random.nextInt()%5);
        items.addElement(currentitem);
        currentitem=null;
        tapTimes++;
    }

    /** Paints the checkered background. */
    private void vPaintBg(Graphics g) {
        // Even rows place squares at x 0, 20, 40 and so on, odd rows shift by 10, giving a
        // 10-pixel checker over 7 columns and 17 rows.
        g.setColor(bc);
        g.setClip(0, 0, 128, 160);
        g.fillRect(0, 0, 128, 160);
        g.setColor(gc);
        for(int col=0; col<=6; col++) {
            for(int row=0; row<=16; row++) {
                if(row%2==0)g.fillRect(col*20, row*10, 10, 10);
                else g.fillRect(col*20+10, row*10, 10, 10);
            }
        }
    }

    /**
     * Draws back to front: background, timer, ground strip, displace effect, drifting items,
     * snakes, items, edge tiles, then the HUD; while paused the moving parts are skipped.
     */
    public final void vPaint(Graphics g,boolean pause) {

        vPaintBg( g);
        if(game.timer>0 && !pause)GameScreen.vPaintNum( images[0] ,digitRects,game.timer, 54, 10,3  , 5  );
        // 130 is the y of the ground strip and 128 the width it must cover.
        updateAndDrawLevelMeter( images[1], tileRects, 130 , 128,g);
        if(_iSF) {
            // Effects starting on the left half use sprite row 1, those on the right row 2; ec
            // advances once per painted frame.
            if(_Pathho_x<64) {
                GameScreen.spriteC.paintFrame(1, ++ec %3, _Pathho_x, _Pathho_y, g);
            }
            else {
                GameScreen.spriteC.paintFrame(2, ++ec %3, _Pathho_x, _Pathho_y, g);

            }
        }

        // Drifting items are drawn before the snakes so the snakes appear on top of them.
        for( i = 0; i < spawnedItems.size()&& !pause; i++ ) {
            ((FoodItem)spawnedItems.elementAt(i)).draw(images[0],digitRects);
            FoodItem  foodItem = (FoodItem) spawnedItems.elementAt(i);
        }
        if(!pause)head.draw( g,game.spriteA);
        if( !pause && secondHead != null )
            secondHead.draw( g,game.spriteB );
        for( i = 0; i < items.size()&& !pause; i++ ){
            ((FoodItem)items.elementAt(i)).draw(images[0],digitRects);
            FoodItem  foodItem = (FoodItem) items.elementAt(i);
        }
        if(!pause){
            // With CT 1, cd climbs by 2 until 64 and the tiles slide in from both sides; at cd 64
            // the left group sits at -10 and the right at 64, the spots the hold phase uses. The
            // hold runs until cd passes 170, then CT -1 slides them out from 64 until cd drops
            // below 0 and ends the effect.
            if( Strength){
                if(CT==1){
                    vPaintScreenEdge(images[1], game.digitFrames, -64+cd-10, 20);
                    vPaintScreenEdge(images[1], game.digitFrames, 128-cd, 20);
                    cd+=2;
                    // Once CT becomes 0 here, the hold branch below also runs in this same frame.
                    if(cd>=64)CT=0;
                }

                if(CT==0){
                    vPaintScreenEdge(images[1], game.digitFrames, -10, 20);
                    vPaintScreenEdge(images[1], game.digitFrames, 64, 20);
                    cd++;
                    if(cd>170){
                        CT=-1;
                        cd=64;
                    }
                }
                if(CT==-1){
                    vPaintScreenEdge(images[1], game.digitFrames, -64+cd-10, 20);
                    vPaintScreenEdge(images[1], game.digitFrames, 128-cd, 20);
                    cd-=2;
                    if(cd<0)Strength =false;
                }
            }
        }
        g.setColor(0);
        g.setClip(0, 0, 128, 160);
        // Each piece row, 15 pixels apart, shows the piece tile, the icon cell and the piece's
        // remaining health.
        for( i = 0; i < pieceIds.length; i++ ){
            // Piece kinds start at 1, so the tile row is the kind minus one.
            GameScreen.drawRegion(images[1],tileRects[pieceIds[i]-1][0],tileRects[pieceIds[i]-1][1],
                       tileRects[pieceIds[i]-1][2],tileRects[pieceIds[i]-1][3],0,5+i*15 ,0);
            GameScreen.drawRegion(images[0],digitRects[icon][0],digitRects[icon][1],
                       digitRects[icon][2],digitRects[icon][3],20,7+i*15,0 );

            GameScreen.vPaintNum( images[0] ,digitRects, pieceHealth[i]*100000,27,7+i*15, 1, 7  );

        }

        GameScreen.vPaintNum( images[0] ,digitRects,GameScreen.mode, 98,10, 6, 5  );

        // The bottom 20-pixel bar is filled, then framed with border cells 0x12 and 0x13.
        g.setClip(0, 140, 128,20);
        g.setColor(0xffe669);
        g.fillRect(0,140,128,20);
        g.setClip(0, 140, 128,20);
        vPaintBoardBorder(images[1], game.digitFrames, 0x12, 0, 140, 128,20);//画棋盘边界
        g.setClip(0, 0, 128,160);
        GameScreen.drawRegion(images[1],game.digitFrames[0x15][0],game.digitFrames[0x15][1],
                   game.digitFrames[0x15][2],game.digitFrames[0x15][3],19,143,0);
        // Life tiles are shown only while the first snake has no shield.
        if(!head.shielded)vPaintNumd(images[1], game.digitFrames, 34,148);
        vPaintNumdd(game.images[4], game.iconFrames, 64, 80);
        GameScreen.drawRegion(images[1],game.digitFrames[0x1f][0],game.digitFrames[0x1f][1],
                   game.digitFrames[0x1f][2],game.digitFrames[0x1f][3],5,157-game.digitFrames[0x1e][3],0);
        // In screen state 15 a second cell is drawn over the one just placed, at the same spot.
        if(GameScreen.screenState==15)GameScreen.drawRegion(images[1],game.digitFrames[0x1e][0],game.digitFrames[0x1e][1],
                                                 game.digitFrames[0x1f][2],game.digitFrames[0x1e][3],5,157-game.digitFrames[0x1e][3],0);

    }

    /** Paints one life tile per remaining life of the first snake. */
    private void vPaintNumd( Image objDis, short[][] objCoor, int startx, int startY )///为起始位置
    {
        // The tile for life i comes from row 22+i and is offset by that tile's own width.
        for( i = 0; i < head.lives(); i++ )
            GameScreen.drawRegion( objDis, objCoor[22+i][0], objCoor[22+i][1],
                        objCoor[22+i][2], objCoor[22+i][3],
                        startx + i * objCoor[22+i][2], startY, 0 );
    }

    /** Paints four edge tiles starting at the given position. */
    private void vPaintScreenEdge( Image objDis, short[][] objCoor, int startx, int startY )///为起始位置
    {
        // Four copies of cell 20, 20 pixels apart, span 80 pixels from startx.
        for( i = 0; i <= 3; i++ )
            GameScreen.drawRegion( objDis, objCoor[20][0], objCoor[20][1],
                        objCoor[20][2], objCoor[20][3],
                        startx + i * 20, startY, 0 );
    }

    /** Draws the ground strip, or the animated sprite on dense boards. */
    private void updateAndDrawLevelMeter( Image objDis, short[][] objCoor, int startx, int maxx,Graphics g ) {

        // Dense boards show an animated sprite at x 60, ten pixels below startx, cycling frames 0,
        // 1, 2; other boards tile row ft across the strip.
        if(dence)
        {
            g.setClip(0, 0, 128,160);
            ec2=++ec2%3;
            game.spriteD.paintFrame(0,ec2,60,startx+10,g);
        }
        else {
            // Draws maxx/width + 1 tiles so the row covers maxx; with a 16-pixel tile and maxx 128
            // that is 9 tiles.
            for( int i2 = 0; i2 <= maxx/ objCoor[ft][2]; i2++ )
                GameScreen.drawRegion( objDis, objCoor[ft][0], objCoor[ft][1],
                            objCoor[ft][2], objCoor[ft][3],
                            0 + i2 * objCoor[ft][2], startx, 0 );
        }
    }

    public final void handleInput(int key_p,int key_r)
    {
        // Each action fires when the code arrives as either the pressed or the released key.
        if( (key_p ==16)||(key_r ==16))
            head.adjust( 1, -2 );

        if( (key_p ==64)||(key_r ==64))
            head.adjust( 1, 2 );

        if( (key_p ==4)||(key_r ==4)){
            // Items in front are blown away before the head's own adjustment is applied.
            eatNearby(head);
            head.adjust( 2, 1 );
        }

        if( (key_p ==256)||(key_r ==256))
            head.adjust( 5, -2);


        // Starts the edge animation only when game.hero is set, and also turns on the combo icon
        // flag.
        if(key_p==2 &&  game.hero){
            Strength = true;
            CT=1;
            cd=0;
            iSF=true;
        }
    }

    /** Blows away the items in front of the snake, each in the style of the snake's type. */
    private void eatNearby(SnakeHead head1)
    {
        for(int i=0;i<items.size();i++){
            // An item qualifies when its x is more than 20 left of the head, its y is within 19 of
            // the head's y, it is not yet consumed and it is not the kind-25 bonus.
            if (((FoodItem) items.elementAt(i)).x < head1.x - 20
                    &&((FoodItem) items.elementAt(i)).y < head1.y + 20 && ((FoodItem) items.elementAt(i)).y > head1.y -20
                    && !((FoodItem) items.elementAt(i)).consumed && ((FoodItem) items.elementAt(i)).kind != 25){
                ((FoodItem) items.elementAt(i)).consumed=true;
                // The head's type picks the flight: type 0 a 20-frame random path, type 1 a
                // 40-frame one, type 2 the fixed 12-frame tables.
                switch(head1.type()){
                    case 0:
                        ((FoodItem) items.elementAt(i)).frames=20;
                        ((FoodItem) items.elementAt(i)).pathX=new int[21];
                        ((FoodItem) items.elementAt(i)).pathY=new int[21];
                        // Path arrays are one entry longer than frames, so the last entry stays 0
                        // while the loop fills the rest.
                        for(int k=0;k<20;k++)
                            ((FoodItem) items.elementAt(i)).pathY[k]=((FoodItem) items.elementAt(i)).randomOffset();
                        // Items at or below the head's y get positive x offsets, items above it
                        // negative ones, each half the random offset.
                        if (((FoodItem) items.elementAt(i)).y - head1.y >= 0)
                            for ( int k = 0; k < 20; k++)
                                ((FoodItem) items.elementAt(i)).pathX[k]=((FoodItem) items.elementAt(i)).randomOffset()/2;
                        else
                            for ( int k = 0; k < 20; k++)
                                ((FoodItem) items.elementAt(i)).pathX[k]=-((FoodItem) items.elementAt(i)).randomOffset()/2;

                        break;
                    case 1:
                        ((FoodItem) items.elementAt(i)).frames=40;
                        ((FoodItem) items.elementAt(i)).pathX=new int[41];
                        ((FoodItem) items.elementAt(i)).pathY=new int[41];
                        for(int k=0;k<40;k++)
                            ((FoodItem) items.elementAt(i)).pathY[k]=((FoodItem) items.elementAt(i)).randomOffset();
                        if (((FoodItem) items.elementAt(i)).y - head1.y >= 0)
                            for ( int k = 0; k < 40; k++)
                                ((FoodItem) items.elementAt(i)).pathX[k]=((FoodItem) items.elementAt(i)).randomOffset()/2;
                        else
                            for ( int k = 0; k < 40; k++)
                                ((FoodItem) items.elementAt(i)).pathX[k]=-((FoodItem) items.elementAt(i)).randomOffset()/2;
                        break;
                    case 2:

                        ((FoodItem) items.elementAt(i)).frames=12;
                        // Items at or above the head take _Path_y as their x steps, the rest
                        // _Path_x; all use _Path_wave for y.
                        if (((FoodItem) items.elementAt(i)).y <= head1.y)
                            ((FoodItem) items.elementAt(i)).pathX=_Path_y;
                        else ((FoodItem) items.elementAt(i)).pathX=_Path_x;

                        ((FoodItem) items.elementAt(i)).pathY=_Path_wave;

                        break;
                    default:
                        System.out.println("Blow error");
                        break;
                }
            }

        }
    }

    /**
     * Runs one tick in a fixed order: snake collision, timed events, bonus spawn, displace
     * nudging, pickups for each snake, recycling, regular spawning, stepping, then drift and the
     * snakes' own update.
     */
    public final void update(){
        if(secondHead!=null)
            checkSnakeCollision(head, secondHead);

        // Events fire at most once per eventInterval of GameScreen.totalTime.
        if(GameScreen.totalTime-lastFx>eventInterval){
            scheduleBossAttack();
            lastFx =GameScreen.totalTime;
        }
        if(multiSpawn) {
            spawnBonusPickout();
            multiSpawn = false;
        }
        if(_Pathisf>0){
            _Pathisf--;
            // Once the counter drops below 2 the effect sprite is hidden, while the final ticks
            // still nudge items.
            if(_Pathisf<2)_iSF =false;
            for(int i = 0; i<items.size(); i++){
                // The band tested is item y from _Pathho_y-5 to _Pathho_y+10; with _Pathho_y 34
                // that is 29..44.
                if ( _Pathho_y - 5 <= ( ((FoodItem) items.elementAt(i)).y) &&
                        ((FoodItem) items.elementAt(i)).y <= _Pathho_y+10) {
                    // Effects from px1 (x below 100) push items by +3, those from px2 by -3.
                    if(_Pathho_x<100)((FoodItem) items.elementAt(i)).nudge(+3);
                    else ((FoodItem) items.elementAt(i)).nudge(-3);
                }
            }
        }
        if(dropTime>0)dropTime--;
        // landscape is reused as the index here; each hit is applied through onPickup and the item
        // leaves the list.
        for(landscape = 0; landscape<items.size(); landscape++){
            FoodItem  foodItem = (FoodItem) items.elementAt(landscape);
            if (((FoodItem) items.elementAt(landscape)).hits(head) ) {
                onPickup(head, ((FoodItem) items.elementAt(landscape)));
                int ifsd=defaultFoodLevel();
                switch(ifsd){
                    case 1:
                    case 2:
                    case 0:
                        break;
                    default:
                        System.out.println("fault food level");
                        break;
                }
                items.removeElementAt(landscape);
            }
        }
        if(secondHead!=null){

            for(landscape = 0; landscape<items.size(); landscape++){
                FoodItem  foodItem = (FoodItem) items.elementAt(landscape);
                if (((FoodItem) items.elementAt(landscape)).hits(secondHead) ) {
                    onPickup(secondHead, ((FoodItem) items.elementAt(landscape)));
                    int ifsd=defaultFoodLevel();
                    switch(ifsd){
                        case 1:
                        case 2:
                        case 0:
                            break;
                        default:
                            System.out.println("fault food level");
                            break;
                    }
                    items.removeElementAt(landscape);
                }
            }
        }
        // Only the first item found past head.x - 5 is handed to recycleItem and removed in a
        // tick; the loop stops there.
        for(landscape = 0; landscape<items.size(); landscape++){///超界后道具将被重置到可吃区回收利用
            if(((FoodItem)items.elementAt(landscape)).x>head.x-5){
                recycleItem((FoodItem) items.elementAt(landscape));
                items.removeElementAt(landscape);
                break;
            }
        }
        // A regular item spawns once more than spawnInterval has passed since the last one.
        if(GameScreen.totalTime-lastSpawn>spawnInterval){
            spawnFood();
            lastSpawn=GameScreen.totalTime;
        }
            for(landscape = 0; landscape<items.size(); landscape++){
                ((FoodItem)items.elementAt(landscape)).step();
            }
        // On dense boards each drifting item moves toward the drift target, each checked item has
        // about a one-in-ten chance of removal, and the loop stops after one removal.
        if(dence&&spawnedItems.size()>0)
            for(landscape=0;landscape<spawnedItems.size();landscape++){
                ((FoodItem)spawnedItems.elementAt(landscape)).y=drawLim(((FoodItem)spawnedItems.elementAt(landscape)).y);
                if( random.nextInt()%10==0){
                    spawnedItems.removeElementAt(landscape);
                    break;
                }
            }
        // The drifting list is capped: above 5 entries the one at index 2 is dropped, one per
        // tick.
        if(spawnedItems.size()>5){
            spawnedItems.removeElementAt(2);
        }


        // Heads also drift in y on dense boards, but only while toward is 0, 2 or 4; vTut runs
        // every tick after that.
        if(dence&&(head.toward==0 || head.toward==2||head.toward==4) )head.y=drawLim(head.y);
        head.vTut();
        if(secondHead!=null){
            if(dence&& (secondHead.toward==0 || secondHead.toward==2|| secondHead.toward==4))secondHead.y=drawLim(secondHead.y);
            secondHead.vTut();
        }
    }

    /** Pulls a y position one step back toward the drift target. */
    private static int drawLim(int y) {
        // A dead zone of 4 around GameScreen.driftTargetY stops jitter: with target 80 and step 2,
        // y 70 becomes 72 and y 82 stays.
        if(y<GameScreen.driftTargetY-4)y+=GameScreen.driftStep;
        if(y>GameScreen.driftTargetY+4)y-=GameScreen.driftStep;
        return y;
    }

    /** Turns an item that passed the snake into a drifting item. */
    private void recycleItem(FoodItem item) {
        // Kinds up to 15 join the drifting list as kind 21-24, with lane equal to the kind and y
        // shifted by -9..9; higher kinds are dropped by the caller's removal.
        if(item.kind<=15){
            item.kind=Math.abs(random.nextInt()%4)+21;
            item.setLane(item.kind);
            item.y+=random.nextInt()%10;
            spawnedItems.addElement(item);
        }
    }

    /** Applies the effect of an eaten item and checks the pickup history for combos. */
    private void onPickup(SnakeHead player, FoodItem item) {
        // Only the first snake's pickups wear down piece health and extend the pickup history.
        if(!player.isSecond)damagePiece(item.kind);
        if(item.kind==17)player.grow(growBonus);
        if(item.kind==25)player.shielded=true;
        if(item.kind==16){
            for(int k=0;k<4;k++)player.shrink();
        }
        // Kinds 18 to 21 shrink the snake once and put it into state 10.
        if(item.kind<22&&item.kind>17){
            player.shrink();
            player.adjust(6,0);
            player.state=10;
        }
        // Kinds 1 to 15 add a segment and score item.points(); the first snake's pickups also feed
        // the combo checks.
        if(item.kind<16&&item.kind>0){
            player.addSegment();
            // Each kind fills one nibble: history 0x3 followed by kind 5 becomes 0x35, which is
            // 53; older pickups shift toward the high bits.
            if(!player.isSecond)pieceBits=pieceBits<<4|item.kind;
            iSF=false;
            GameScreen.mode+=item.points();
            matchCount=0;
            if(!player.isSecond){
                // Checks run widest first and the first match wins: a full-history match adds
                // twice the points, a 12-bit match three times, a low-byte match four times; each
                // clears the history and sets the icon tier.
                for(matchIndex=0;matchIndex<fullPatterns.length;matchIndex++){
                    matchCount++;
                    // Full patterns fit in 16 bits, so this needs every nibble above the fourth
                    // newest to be zero, meaning at most four pickups since the history was last
                    // cleared.
                    if(pieceBits==fullPatterns[matchIndex]){
                        GameScreen.mode+=item.points()*2;
                        pieceBits=0;
                        iSF=true;
                        iSFc=comboIcons[1];
                        return;
                    }
                }
                for(matchIndex=0;matchIndex<midPatterns.length;matchIndex++){
                    matchCount++;
                    if((pieceBits&0xfff)==midPatterns[matchIndex]){
                        GameScreen.mode+=item.points()*3;
                        pieceBits=0;
                        iSF=true;
                        // Mid pattern 0 gives tier 2, patterns 1-6 tier 3, patterns 7-9 tier 4.
                        if(matchIndex==0)iSFc=comboIcons[2];
                        if(1<=matchIndex&&matchIndex<=6)iSFc=comboIcons[3];
                        if(7<=matchIndex&&matchIndex<=9)iSFc=comboIcons[4];
                        return;
                    }
                }
                for(matchIndex=0;matchIndex<lowBytePatterns.length;matchIndex++){
                    matchCount++;
                    if((pieceBits&0xff)==lowBytePatterns[matchIndex]){
                        GameScreen.mode+=item.points()*4;
                        pieceBits=0;
                        iSF=true;
                        // Low-byte patterns 0 and 1 give tier 5, pattern 2 tier 6.
                        if(matchIndex==0||matchIndex==1)iSFc=comboIcons[5];
                        if(matchIndex==2)iSFc=comboIcons[6];
                        return;
                    }
                }
            }
            matchCount=0;
            // Reached when no combo matched, and for either snake; a low-byte match here puts the
            // snake into state 25 without clearing the history.
            for(matchIndex=0;matchIndex<shortPatterns.length;matchIndex++){
                matchCount++;
                if((pieceBits&0xff)==shortPatterns[matchIndex]){
                    player.adjust(6,0);
                    player.state=25;
                    return;
                }
            }
        }
    }

    private static void setFrame(int i2) {
        ft=i2;

    }

    /*-----------------------------------------------------------------
       1P vs 2P collision resolution
       Damage matrix  collisionDamage[self_type][other_type]
     -----------------------------------------------------------------*/
    private void checkSnakeCollision(SnakeHead first, SnakeHead second)
    {
        // Shield invulnerability on either snake skips the whole check.
        if(first.shield_inv>0||second.shield_inv>0)return;
        int dy = Math.abs(first.y - second.y);
        // Snakes closer than 30 in y push apart: the upper one (smaller y, or the first on a tie)
        // gets velocity -2, the other +2.
        if(dy<30){

            if(first.y<=second.y){
                first.velocity=-2;
                second.velocity=2;
            }

            else{
                second.velocity=-2;
                first.velocity=2;
            }

            // Damage comes from collisionDamage[self][other] and growth is 3/2 of it in integer
            // math: a type-0 snake meeting type 2 takes 15 and grows 22, while the type-2 snake
            // takes 5 and grows 7.
            first.damage(collisionDamage[first.type()][second.type()]);
            second.damage(collisionDamage[second.type()][first.type()]);
            first.grow(collisionDamage[first.type()][second.type()] * 3 / 2);
            second.grow(collisionDamage[second.type()][first.type()] * 3 / 2);
        }
    }

    /** Picks the difficulty tier from the current level. */
    private void vsetDifficulty()
    {
        // Levels 1-2 give tier 0, 3-5 tier 1, 6-8 tier 2, and any other level, including 0, tier
        // 3.
        switch(level){
            case 1:
            case 2:
                difficulty=0;
                return;
            case 3:
            case 4:
            case 5:
                difficulty=1;
                return;
            case 6:
            case 7:
            case 8:
                difficulty=2;
                return;
            default:
                difficulty=3;
                return;
        }
    }

    private void triggerMapDisplace()
    {
        // The effect runs for 50 update ticks.
        _Pathisf =50;

        // nextInt may be negative, so the remainder spans -99..99; only a positive one picks px1.
        if( random.nextInt()%100 >0 )_Pathho_x=px1;
        else _Pathho_x=px2;

        // A row factor of 1..5 gives y 17, 34, 51, 68 or 85 after integer division by 7.
        _Pathho_y=(Math.abs(random.nextInt())%5+1) *120/7;
    }

    /** Draws a rectangular frame: horizontal tiles from row `cell`, vertical ones from row `cell + 1`. */
    public final void vPaintBoardBorder(Image objDis, short[][] objCoor, int cell, int x, int y, int w, int h)
    {
        // Top and bottom edges use w/width + 1 tiles at y and y+h+1, left and right edges h/height
        // + 1 tiles at x and x+w+1; with w 128 and a 16-pixel tile that is 9 per horizontal edge.
        for( i = 0; i <= w / objCoor[cell][2]; i++ ){
            GameScreen.drawRegion(objDis, objCoor[cell][0], objCoor[cell][1], objCoor[cell][2], objCoor[cell][3],
                    x + i * objCoor[cell][2], y, 0);
            GameScreen.drawRegion(objDis, objCoor[cell][0], objCoor[cell][1], objCoor[cell][2], objCoor[cell][3],
                    x + i * objCoor[cell][2], y + h + 1, 0);
        }
        for( i = 0; i <= h / objCoor[cell+1][3]; i++ ){
            GameScreen.drawRegion(objDis, objCoor[cell+1][0], objCoor[cell+1][1], objCoor[cell+1][2], objCoor[cell+1][3],
                    x, y + i * objCoor[cell+1][3], 0);
            GameScreen.drawRegion(objDis, objCoor[cell+1][0], objCoor[cell+1][1], objCoor[cell+1][2], objCoor[cell+1][3],
                    x + w + 1, y + i * objCoor[cell+1][3], 0);
        }
    }

    /** Starts a timed board event chosen by the difficulty tier. */
    private void scheduleBossAttack()
    {
        // Tier 1 always asks for a bonus spawn; tier 0 has no event.
        if(difficulty==1)multiSpawn=true;
        if(difficulty==2){
            if(random.nextInt()%100>100)multiSpawn=true;
            else{
                _iSF=true;
                triggerMapDisplace();
            }
        }
        if(difficulty==3){
            // Tier 3 rolls 0..99: above 70 starts the edge animation unless one is already
            // running, 35-70 starts the displace effect, and 0-35 asks for a bonus spawn.
            int roll;
            if((roll=Math.abs(random.nextInt()%100))>70 && !Strength){
                Strength=true;
                CT=1;
                cd=0;
                return;
            }
            if(35<=roll && roll<=70){
                _iSF=true;
                triggerMapDisplace();
            }
            if(0<=roll && roll<=35)multiSpawn=true;
        }
    }
}
