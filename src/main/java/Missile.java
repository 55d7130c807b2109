/*
 * Tracks one board item's position, movement, drawing and collision. move runs in one of two
 * modes: while moving is set it replays per-tick offsets from dxs and dys, walking frameIndex down
 * to 1, then drops the arrays. Otherwise it steps by speed in direction, after any start delay.
 * draw takes a region of a shared atlas for most kinds and a cycling hazardSprite frame for kind
 * 25, and collidesWith tests a fixed-radius circle against a racer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An item moving on the board. Kind 25 starts late, draws from hazardSprite, and is dodged by
 * computer racers.
 */
public class Missile {

    // Directions of movement
    public static final int DIR_UP_LEFT=-2;
    public static final int DIR_UP_RIGHT=2;
    public static final int DIR_DOWN=-1;

    public boolean moving;

    /**
     * Offsets are read at frameIndex before it is decremented, so entries frameIndex down to 1 are
     * applied and entry 0 never is; dxs and dys need more than frameIndex entries.
     */
    public int frameIndex;

    public int[] dxs;
    public int[] dys;

    private int frameWidth = 24;

    private int frameHeight = 24;

    private int radius = 15;

    public int kind;

    private int frame;

    public int x;

    public int y;

    private boolean active;

    private int direction;

    private int speed=6;

    private int dx;

    private int dy;

    /**
     * Ticks of directional movement to skip; only the constructor sets it, to 10 for kind 25.
     */
    private int delay;

    private int points;

    private int tick=0;
    

    public Missile(int kind) {
        this.kind=kind;
        // Active by default
        active = true;
        // DIR_DOWN moves straight down by speed. DIR_UP_LEFT and DIR_UP_RIGHT move up with a
        // third of speed sideways, so speed 6 gives 2 pixels sideways and 6 up.
        direction=DIR_DOWN;
        // kind 25 waits before moving
        if(kind==25){
            delay=10;
        }
        moving =false;
    }
    public void setSpeed(int speed){
        this.speed=speed;

    }

    public int getSpeed(){
        return speed;
    }

  
    public int getKind(){
        return kind;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    /**
     * Each frameSet row holds a region's x, y, width and height in atlas, and the region is
     * centred on x, y.
     */
    public void draw(Image atlas, short[][] frameSet){
        if(this.kind!=25){
            if (frame<0)
                return;

            GameCanvas.drawRegion(atlas, frameSet[frame][0], frameSet[frame][1],  frameSet[frame][2],  frameSet[frame][3],x-(frameSet[frame][2]/2),y-(frameSet[frame][3]/2),0);
        }else{
              // The pre-increment makes the frame sequence 1, 2, 0, 1 and so on.
              GameCanvas.hazardSprite.drawFrame(0, (++tick%3), x, y, GameCanvas.graphics);

        }
    }


    public void drawDebug(Graphics graphics) {
    }
 
    public void move() {
        if (moving){
                if (frameIndex>0){
                    x+=dxs[frameIndex];
                    y+=dys[frameIndex];
                    frameIndex-=1;
                }else{
                    dxs=null;
                    dys=null;
                    moving=false;
                }

        }else{
            
            if (delay > 0 ) {
                delay -=1;
                return;
            }
            switch (direction) {
                case DIR_UP_LEFT:
                    // Integer division: speed 6 gives 2 pixels sideways, while any speed below 3
                    // gives none.
                    x-=speed/3;
                    y-=speed;
                    break;
                case DIR_DOWN:
                    y+=speed;
                    break;
                case DIR_UP_RIGHT:
                    x+=speed/3;
                    y-=speed;
                    break;
            }
        }
    }

 
    public void setActive(boolean active) {
        if (this.active && active){
        }
    }

    

    public boolean collidesWith(Racer player){
        dx = (x - player.xPos);
         
        dy =  (y - (player.yPos-18));
        
        // Squared distances are compared, so dx 9, dy 12 gives 81+144 = 225 and hits at radius 15,
        // while dx 10, dy 12 gives 244 and misses.
        if (( (dx*dx) + (dy*dy)) <= (radius*radius) ){
            return true;
        }else{
            return false;
        }
    }

    public int getY(){
        return y;
    }

    public void setX(int x){
        this.x = x;
    }

    public void shiftX(int x){
        this.x+=x;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public int getX() {
        return x;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }


 
}
