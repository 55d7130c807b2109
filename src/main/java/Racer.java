/*
 * Models a single racer, player or computer-driven, as a state machine whose state, direction and
 * turnsLeft counter drive its horizontal movement on a Board. Each tick update returns the racer
 * to normal once turnsLeft runs out, lets a computer racer choose a new action through think,
 * steps the level down when the kind's delay has passed, then moves and bounds x. The pair of kind
 * (0 to 2) and stepCounter (1 to 8) forms the level; kind selects speed, delay, colour and sprite
 * rows. draw sets jumped, which the next getDelay consumes.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Racer {

    public int state;

    public static final int STATE_NORMAL = 0;
    public static final int STATE_TURNING = 1;
    public static final int STATE_ACCEL = 2;
    public static final int STATE_BRAKE = 3;

    public static final int STATE_JUMP = 5;

    public static final int STATE_SLIDE = 4;
    public static final int STATE_SPIN = 6;
    public static final int STATE_CRASHED = 7;

    public int direction;

    
    public static final int DIR_LEFT=-2;
    public static final int DIR_RIGHT=2;
    public static final int DIR_STRAIGHT=1;
    /**
     * Indexed by kind: kind 0 moves 7 pixels per tick, kind 2 moves 3.
     */
    private int[] SPEEDS = {7,5,3};

    // Horizontal speed for the current kind
    private int speed = 0;

    // Look for the correct frame order for board
    private int[] FRAME_ORDER = {
        0,1,2,3,4,5,6,7
    };

    /**
     * Looked up through FRAME_ORDER by state as the modulus for animFrame, so a turning racer
     * cycles frames 0 to 3.
     */
    private int[] FRAME_DELAYS = {
        1,4,2,1,1,3,3,1
    };

    private int turnCount;

    private int animFrame;

    // How much a racer drifts in wild mode
    private int driftAmount =2;

    // Level or step in the speed
    private int stepCounter;

    // The character
    private int kind;

    // State variables
    public boolean dead;

    private long lastTick;

    /**
     * Indexed by kind: GameCanvas.totalTime must advance past this before update drops one level
     * step.
     */
    private int[] delays={5000,4500,5000};

    /**
     * Counted down once per draw; while positive, crash and brake requests are ignored and the
     * sprite blinks.
     */
    public int invulnTicks;

    /**
     * Ticks left in the current action. move spends one per tick, and at zero update resets the
     * racer and a computer racer thinks again.
     */
    public int turnsLeft =0;

    public int xPos = 32;

    public int yPos = 103;

    public boolean isComputer =false;

    public boolean jumped=false;

    private Board world;

    private Random rand;

    public int tickCount =0;
    

    public Racer(Board world,int number,boolean computer){
        // Store game reference
        this.world = world;
        kind=2;
        stepCounter=5;
        isComputer=computer;
        if (computer)
            xPos = 96;

        dead=false;
        invulnTicks=0;
        
        rand = new Random();
        
        speed = SPEEDS[kind];
    }

    public void draw(Graphics g,Renderer r){
         animFrame = (animFrame+1) % FRAME_DELAYS[FRAME_ORDER[state]];

        // Do the blinking for invulnerable state
        if (invulnTicks>0) invulnTicks--;
        // While invulnerable the sprite is skipped when the decremented count is odd: from 5 it is
        // drawn at 4, hidden at 3, drawn at 2.
        if (!(invulnTicks>0) || !(invulnTicks%2==1) ){
            if (state == STATE_BRAKE && direction == DIR_RIGHT){
                // Sprite rows come eight per kind, at state + kind*8; braking to the right uses
                // the row after the brake row.
                r.drawFrame(state + (kind*8)+1,
                  animFrame, xPos, yPos, g);
            }else if (state == STATE_SPIN){
                // Spin frames come after the board frames
                r.drawFrame(24+kind,
                  animFrame, xPos, yPos, g);
            }else{
                r.drawFrame(state + (kind*8),
                  animFrame, xPos, yPos, g);
            }
        }


        // A jump sets jumped, so the next getDelay is shortened.
        if (state==STATE_JUMP)
            jumped=true;
    }

    public int getKind(){
        return kind;
    }

    /**
     * selected falls in 0 to 100 and picks one band: under 40 chases an item, 40 to 54 jumps, 55
     * to 79 turns by the player's offset, 80 and up makes a long left turn.
     */
    public void think(){
        // Random numbers range
        int selected = Math.abs(rand.nextInt()%101);

    
        // Dodge a kind 25 item that is close
        for(int i=0;i<world.activeItems.size();i++){
            if (((Missile) world.activeItems.elementAt(i)).getKind()==25){
                if ( ( ((Missile) world.activeItems.elementAt(i)).getX() - this.xPos) < 20) {
                    // A positive difference means the item is to the right, so the racer turns
                    // left, away from it.
                    if( ((Missile) world.activeItems.elementAt(i)).getX() - this.xPos > 0)
                        this.setState(Racer.STATE_TURNING,Racer.DIR_LEFT);
                     else
                     this.setState(Racer.STATE_TURNING,Racer.DIR_RIGHT);

                    // Keep turning for a while
                        turnsLeft = 10;

                    // Returning here skips the random actions for this tick.
                    return;
                }
            }
        }
        // No kind 25 item close by

        // If there is a missile try to get it
        if (selected<40){
            // Look for closest missiles
            int closestDistance = 128;
            // Distances start at the 128-pixel width. A gap over 64 is measured the other way
            // round as 128 minus the gap, so an item at x 120 seen from x 10 counts as 18 pixels
            // away.
            int closestIndex = 0;
            int target = 0;
            // Chasing needs at least two active items.
            if (world.activeItems.size()>1){
                for(int i=0;i<world.activeItems.size();i++) {
                    if (Math.abs(((Missile)world.activeItems.elementAt(i)).getX() - this.xPos) <= 64 ) {
                        if( Math.abs(((Missile)world.activeItems.elementAt(i)).getX() - this.xPos) <= closestDistance)
                        {
                            target =((Missile)world.activeItems.elementAt(i)).getX();
                            closestIndex =i;
                            closestDistance = Math.abs(target - this.xPos);
                        }
                    }else {
                        if (128 - Math.abs(((Missile)world.activeItems.elementAt(i)).getX() - this.xPos) <= closestDistance)
                        {
                            target =((Missile)world.activeItems.elementAt(i)).getX();
                            closestIndex =i;
                            closestDistance = 128 - Math.abs(target - this.xPos);
                        }
                    }
                }
                // target becomes the signed gap to the chosen item, and the turn length below is
                // that gap over speed: 30 pixels at speed 3 gives 10 ticks.
                target = ((Missile)world.activeItems.elementAt(closestIndex)).getX() - this.xPos;
                if(target<=64)
                {
                     if(((Missile)world.activeItems.elementAt(closestIndex)).getX() - this.xPos>0)
                     {
                         this.setState(Racer.STATE_TURNING,Racer.DIR_RIGHT);
                         // This overwrites the turnsLeft that setState's boost just set.
                         turnsLeft=target/speed;
                     }
                     else
                     {
                         this.setState(Racer.STATE_TURNING,Racer.DIR_LEFT);
                         turnsLeft=-target/speed;
                     }

                }
            }
        }

        // Jumping
        if (40<=selected && selected <55){
            setState(Racer.STATE_JUMP,Racer.DIR_LEFT);
            // Jumps last 14 to 20 ticks.
            turnsLeft =  Math.abs(rand.nextInt()) % 7 + 14;
        }
        // Turn relative to the player
        if (55<=selected && selected <80){
            // Horizontal distance to the player
            int playerOffset = this.xPos - world.player.xPos;
            // Look for correct direction
            if (playerOffset>0){
                setState(Racer.STATE_TURNING,Racer.DIR_RIGHT);
                // A positive offset means this racer is right of the player; offset 30 at speed 5
                // gives 6 ticks.
                turnsLeft= playerOffset / speed ;
            }
            else{
                setState(Racer.STATE_TURNING,Racer.DIR_LEFT);
                turnsLeft= -playerOffset / speed;
            }
        }
        if (80<=selected){
            setState(Racer.STATE_TURNING,Racer.DIR_LEFT);
            turnsLeft=Math.abs(rand.nextInt()) % 7+14;
        }
    }


    
    public void update(){
        
        
        // direction 0 matches none of the move cases, so an idle racer stays still until a new
        // action is set.
        if (turnsLeft<=0){
            state=STATE_NORMAL;
            direction=0;
        }
        
        
        if (isComputer && turnsLeft<1){
            think();
        }

        // Check if there is time for level change
        if (GameCanvas.totalTime - lastTick > this.getDelay()) {
                // lastTick starts at 0. At kind 2 a level step is lost every 5000 units, but the
                // first check after a jump is drawn uses only 500.
                prevLevel();
                lastTick = GameCanvas.totalTime ;
        }

        move();
        clampX();
    }


    private void clampX(){
        // Computer racers wrap around instead of being clamped: past 128 they reappear at 3, below
        // 0 at 118. The player stays within 5 to 123.
        if (!isComputer) {
            if (xPos < 5) xPos = 5;
            if (xPos > 123) xPos = 123;
        }else{
            
            if (xPos >128) xPos = 3;
            if (xPos < 0) xPos = 118;
        }
    }

    /**
     * Raises stepCounter up to 8, then moves to the next kind at step 1 with its speed, so kind 0
     * step 8 becomes kind 1 step 1 at speed 5. At kind 2 step 8 it returns false and changes
     * nothing.
     */
    public boolean nextLevel(){
        if (stepCounter==8){
            if (kind < 2){
                stepCounter=1;
                kind +=1;
                
                speed = SPEEDS[kind];
            }else{
                return false;
            }
        }else{
            stepCounter+=1;
        }
        return true;
    }

    /**
     * Mirror of nextLevel: kind 1 step 1 becomes kind 0 step 8 at speed 7, and kind 0 step 1
     * returns false unchanged.
     */
    public boolean prevLevel(){
        if (stepCounter>1)
            stepCounter-=1;
        else{
            if (kind > 0){
                kind -=1;
                stepCounter=8;
                speed=SPEEDS[kind];
            }else{
                return false;
            }
        }
        return true;
    }

    /**
     * Reading the delay clears jumped, so only one check after a jump is shortened.
     */
    public int getDelay(){
        if (jumped){
            jumped=false;
            // Kind 2 gives 5000 / 10 = 500.
            return delays[kind]/10;
        }else{
            return delays[kind];
        }
    }

    public int getLevel(){
        return stepCounter;
    }

    /**
     * Any kind outside 0 to 2 logs a message and returns white.
     */
    public int getColor(){
        switch(kind){
            case 0:
                return 0xff0000;
            case 1:
                return 0x00ffff;
            case 2:
                return 0x00ff00;
            default:
                System.out.println("error  play Kind");
        }
        return 0xffffff;
    }

    public void reset(){
      
    }

    /**
     * Calm mode is checked first and scales with integer division toward zero, so -3 becomes
     * -21/10 = -2. Wild mode pushes by driftAmount toward x 64, so at x 80 a move of +3 becomes
     * +1; at exactly 64 nothing changes.
     */
    public int applyWind(int dx){
        if (world.calmMode){
            return dx*7/10;

        }else if (world.wildMode){
            if (xPos>64){
               return dx-driftAmount;
            }else if (xPos < 64){
            return dx+driftAmount;
            }
        }

        return dx;
    }

    public void moveStep(boolean usingGyro){
        switch (direction){
            case DIR_LEFT:
                xPos += applyWind(-speed);
                break;
            case DIR_STRAIGHT:
                xPos += 0;
                break;
            case DIR_RIGHT:
                xPos += applyWind(+speed);
                break;
        }
    }


    public void move(){

        
        // Both branches move the same way for left and right; turnsLeft is decremented only while
        // positive, so it never drops below 0 here.
        if (turnsLeft>0) {

            turnsLeft--;
            switch (direction) {
                case DIR_LEFT:
                    xPos += applyWind(-speed);
                    break;
                case DIR_STRAIGHT:
                    xPos += 0;
                    break;
                case DIR_RIGHT:
                    xPos += applyWind(+speed);
                    break;
            }
        }else{
            switch (direction) {
                case DIR_LEFT:
                    xPos += applyWind(-speed);
                    break;
                case DIR_STRAIGHT:
                    xPos += 0;
                    break;
                case DIR_RIGHT:
                    xPos += applyWind(+speed);
                    break;
            }
        }
    }

    private void decay() {
        if (turnsLeft>0){
            turnsLeft-=1;
        }
    }

    /**
     * Fast mode adds 10 turns; otherwise turnsLeft is set to at most 1, so a count of 5 drops to
     * 1. Either way the result is capped at 10.
     */
    private int boost(){
        if (world.fastMode){
            turnsLeft+=10;
        }else{
            turnsLeft+=1;
            if (turnsLeft> 1){
                    turnsLeft=1;
            }
        }
        if (turnsLeft>10) turnsLeft=10;
        
        return turnsLeft;
    }

    private void setTurns(int howMany){
        turnsLeft=howMany;
    }


    /**
     * Makes the racer brake for the given number of turns unless invulnerable
     */
    public void crash(int amount){
        // Only the states listed can be turned into a brake; direction is kept, so a turning racer
        // keeps moving sideways while braking.
        if(invulnTicks<=0) {
            switch (state) {
                case STATE_NORMAL:
                case STATE_TURNING:
                case STATE_ACCEL:
                case STATE_SLIDE:
                case STATE_JUMP:
                    state = STATE_BRAKE;
                    setTurns(amount);
                    break;
                default:
                    if (GameCanvas.debug){
                        System.out.println("change to crash error");
                    }
            }
        }
    }

    /**
     * Requested transitions depend on the current state; a request from a state not listed for it
     * changes nothing, and only STATE_SPIN is accepted unconditionally.
     */
    public void setState(int state, int direction) {
         
        switch (state) {
            case STATE_NORMAL:
                // resume normal state only if animation ended
                if(turnsLeft<=0)
                {
                    this.state=STATE_NORMAL;
                    // DIR_STRAIGHT produces no horizontal motion in move.
                    this.direction=DIR_STRAIGHT;
                }
                break;
            case STATE_TURNING:
                // Start a turn from a non-turning state
                switch (this.state) {
                    case STATE_NORMAL:
                    case STATE_ACCEL:
                    case STATE_SLIDE:
                    case STATE_JUMP:
                        this.state = state;
                        this.direction=direction;
                        boost();

                        break;
                    case STATE_TURNING:
                        // same direction: extend the turn
                        if(this.direction==direction){
                            boost();
                            break;
                        }else{
                            // Outside fast mode the player reverses at once without extending the
                            // turn; computer racers and fast mode only reverse when at most one
                            // turn is left.
                            if (!world.fastMode && !isComputer) {
                                this.direction=direction;
                                break;
                            }
                            if(turnsLeft<=1)
                            {
                                this.direction=direction;
                                boost();
                            }
                         }
                        break;
                }
                break;
            case STATE_JUMP:
                switch (this.state) {
                    case STATE_NORMAL:
                    case STATE_ACCEL:
                    case STATE_SLIDE:
                        this.state = state;
                        this.direction=direction;
                        break;
                    case STATE_TURNING:
                        // From a turn, a jump waits until the turn has run out.
                        if(turnsLeft<=0)
                        {
                            this.state = state;
                            this.direction=direction;
                        }
                        break;
                }
                break;
            case STATE_ACCEL:
                switch (this.state) {
                    case STATE_NORMAL:
                    case STATE_ACCEL:
                    case STATE_SLIDE:
                        this.state = state;
                        this.direction=direction;
                        break;
                    case STATE_TURNING:
                        if(turnsLeft<=0)
                        {
                            this.state = state;
                            this.direction=direction;
                        }
                        break;
                }
                break;
            case STATE_SLIDE:
                switch (this.state) {
                    case STATE_NORMAL:
                    case STATE_ACCEL:
                    case STATE_SLIDE:

                        this.state = state;
                        this.direction=direction;
                        break;
                    case STATE_TURNING:
                        if(turnsLeft<=0)
                        {
                            this.state = state;
                            this.direction=direction;
                        }
                        break;
                }
                break;
  
            case STATE_BRAKE:
                // Skip it if is invulnerable
                if (invulnTicks > 0){
                    // An invulnerable racer ignores brake requests entirely.
                    break;
                }

                switch (this.state) {
                    case STATE_NORMAL:
                    case STATE_TURNING:
                    case STATE_ACCEL:
                    case STATE_SLIDE:
                    case STATE_JUMP:
                        this.state = state;
                        this.direction=direction;
                        // A brake set here lasts 5 ticks, unlike crash, where the caller picks the
                        // length.
                        setTurns(5);
                        break;
                }
                
                break;
             case STATE_SPIN:
                this.state = state;
                this.direction=direction;
                break;
         }
    }
    

    public void addInvulnTicks(int ticks) {
        // A negative count is cleared first so the added ticks are not partly used up.
        if(invulnTicks<0)
            invulnTicks=0;

        invulnTicks+=ticks;
    }


}
