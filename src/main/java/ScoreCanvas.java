import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Class that handles all the high scores and data
 */
public class ScoreCanvas extends FullCanvas implements Runnable, CommandListener{
    /* Spacing */
    public int rowHeight=40; // Space between high scores rows

    public Display display;

    public Displayable parent;

    public TextField nameField;

    public int rowLimit=5;

    public String playerName;

    public String defaultPin="123456";

    public int modeCode;

    public int score;

    String label;

    public boolean running=true;

    public int width,height;

    public static final int BG_COLOR = 0x8396c3; // Background color

    public static final int HIGHLIGHT_COLOR = 0xcbd8f2; // Color of row higlighting

    public static final int FOCUS_COLOR = 0xf8f8f8; // Fill of the focused name box

    public static final int ACCENT_COLOR = 0xa6caf0;

    public static final int BORDER_COLOR = 0x122c71; // Border and button color

    public int rowColor=HIGHLIGHT_COLOR;

    public int insertIndex; // 1-based position of the new score, names.length+1 if it is not a top score

    public int pendingCount=0;

    public int rowsPerPage; // number of rows per screen

    public int recordCount = 5; // number of entries in the scoreboard

    public int maxEntries = 5;

    String[] names = new String[recordCount];

    String[] scores = new String[recordCount];

    public int screen;

    // States
    public static final int SCOREBOARD=0;
    public static final int NEW_TOP_SCORE=1;


    // Buttons
    public Command okCommand= new Command("确定", Command.OK, 1);
    public Command cancelCommand=new Command("取消", Command.BACK, 1);
    public Form inputForm;
    

    public String[] extraLines;
    public int tick =0;
    public boolean resetOnEntry = true;
    public int keyAction,keyCode;
    /**
     * Constructor
     */
    public ScoreCanvas(Display display,Displayable parent){
        this.display=display;
        this.parent=parent;
        width=getWidth();
        height=getHeight();


        // Calculate how many rows can fit in a page
        rowsPerPage = (height-60) / rowHeight;

        // Rows are rowHeight pixels tall below a 60-pixel header and footer, so a 208-pixel screen
        // gives (208-60)/40 = 3 rows. A result of 0 is raised to 1 because 4 / rowsPerPage is used
        // for paging.
        if (rowsPerPage==0) rowsPerPage=1;
        /**
         * Load the stored name and scores, or create the default records on first run
         */
        try{
            // Record IDs follow add order from 1. Record 1 is the player name and record 2 the
            // pin. Entry n has its name at 3+2n and its score at 4+2n, and the last record (13 for
            // five entries) is a table of string lengths. Loading and saving both depend on this
            // layout.
            RecordStore recordStore = RecordStore.openRecordStore( "score_send", true ) ;
            int numRecords=recordStore.getNumRecords();
            // On an empty store the defaults are added in exactly the layout order, so the IDs
            // match what the else branch and the save code read.
            if(numRecords<=0){
                playerName="YourName";
                byte[]bb=playerName.getBytes();
                recordStore.addRecord(bb,0, bb.length);

                bb=defaultPin.getBytes();
                recordStore.addRecord(bb,0, bb.length);
                

                int i,j;
                for(i=0;i<names.length;i++)
                    names[i]="empty";
                
                //scores stablished on 0
                for(j=0;j<scores.length;j++)
                    scores[j]="0";

                for(int n=0;n<names.length;n++){
                    byte[]b=names[n].getBytes();
                    recordStore.addRecord(b,0,b.length);

                    byte[]bs=scores[n].getBytes();
                    recordStore.addRecord(bs,0,bs.length);

                }
                //fill array like this: nameLeng,pinLeng,namelength,scorelength,namelength,scorelength...
                byte lengthReference[]= new byte[2+names.length*2];
                // Lengths are character counts cast to byte, so each string must stay under 128
                // characters. Names typed by the player are capped at 8.
                lengthReference[0]=(byte)playerName.length();//first record
                lengthReference[1]=(byte)defaultPin.length();//second record
                for(int i2=0;i2<names.length;i2++){
                    lengthReference[2+i2*2]=(byte)names[i2].length();//name record
                    lengthReference[2+i2*2+1]=(byte)scores[i2].length();//score record
                }
                recordStore.addRecord(lengthReference,0, lengthReference.length);
            }else{
                // The length table has ID 3+5*2 = 13, the same ID the save code computes as
                // 2+names.length*2+1.
                byte[] reference=recordStore.getRecord(3+names.length*2);
                byte nameLength=reference[0];

                byte[] nameBytes=recordStore.getRecord(1);
                playerName=new String(nameBytes);
                // Each string is cut to the length kept in the table before use.
                playerName=playerName.substring(0,nameLength);

                recordStore.getRecord(2);
                

                for(int i2=0;i2<names.length;i2++){
                    byte[]namei=recordStore.getRecord((i2*2+3));
                    names[i2]=new String(namei);
                    names[i2]=names[i2].substring(0, reference[i2*2+2]);

                    byte[] scorei=recordStore.getRecord((i2*2+3)+1);
                    scores[i2]=new String(scorei);
                    scores[i2]=scores[i2].substring(0,reference[i2*2+2+1]);
                }
                
            }

            recordStore.closeRecordStore();

        }catch(Exception e){
        }
    }
    /**
     * Displays the high score screen with the current score
     */
    public void showWithScore(int modeCode, int score){
        blinkPhase=0;
        page=0;
        frameCounter=0;
        screen=SCOREBOARD;

        this.modeCode=modeCode;
        this.score=score;
        running=true;
        // The thread starts before screen gets its final value. run resets blinkPhase and
        // page when it sees the screen change.
        new Thread(this).start();
        // Calculate the index
        insertIndex=names.length+1;
        // This walks from the bottom row up and keeps the smallest row the score beats, which is
        // the first beaten row of the descending table. For scores 50,40,30,20,10 and a score of
        // 35, it ends at 3. A tie does not beat a row because the test is strict.
        for(int i=names.length;i>0;i--){
            if( score > Integer.parseInt(scores[i-1]) )
                insertIndex=i;
        }
        if (insertIndex != names.length+1) {
            // show the new top scores screen
            screen = NEW_TOP_SCORE;
            page=0;
            resetOnEntry = true;
        }
        else {
            // no new top score obtained
            screen = SCOREBOARD;
        }
        // switch to this canvas
        display.setCurrent(this);
    }

    /**
     * Displays the highscore screen
     */
    public void showScoreboard(int modeCode){
        this.modeCode=modeCode;
        blinkPhase=0;
        page=0;
        frameCounter=0;
        screen=SCOREBOARD;
        resetOnEntry = false;
        running=true;
        new Thread(this).start();
        // switch to this canvas
        display.setCurrent(this);

    }

    public void paint(Graphics g){
        // Paints the background
        g.setColor(BG_COLOR);
        g.fillRect(0,0,width,height+20);
        g.setColor(0x0);

         switch(screen) {
             case SCOREBOARD: 
                    g.setColor(rowColor);
                    g.drawString("本地积分榜", width/2, 0, Graphics.TOP | Graphics.HCENTER);
                    //paint the highscores
                    for (int i=page*rowsPerPage;(i < 5) && (i<page*rowsPerPage+rowsPerPage);i++){
                        // Calculate the position of each row
                        g.setColor(rowColor);
                        // Row k of the page is drawn at y = 32 + k*rowHeight with a box
                        // rowHeight-4 tall, leaving a 4-pixel gap. The name sits near the top of
                        // the box and the score at its middle.
                        g.fillRect(5,32+(i-page*rowsPerPage)*rowHeight,width-10,rowHeight-4);
                        g.setColor(BORDER_COLOR);
                        g.drawRect(5,32+(i-page*rowsPerPage)*rowHeight,width-10,rowHeight-4);
                        g.setColor(0x0);
                        g.drawString(""+(i+1),8,39+(i-page*rowsPerPage)*rowHeight,Graphics.TOP | Graphics.LEFT);
                        g.setColor(0x0);
                        g.drawString(names[i],width/2+7,34+(i-page*rowsPerPage)*rowHeight, Graphics.TOP | Graphics.HCENTER);
                        g.drawString(scores[i],width/2+7,32+rowHeight/2+(i-page*rowsPerPage)*rowHeight, Graphics.TOP | Graphics.HCENTER);
                    }
                    // scroll arrows
                    if (page>0) {
                        // frameCounter%3 shifts the arrow by 0 to 2 pixels from frame to frame so
                        // it bobs.
                        drawArrow(width/2, 23 + (frameCounter%3),g,true);
                    }
                    // page counts pages, not rows. The last page index is 4 / rowsPerPage,
                    // for example 1 with 3 rows per page.
                    if (page < (4 / rowsPerPage)) {
                        drawArrow(width/2, (20 + rowsPerPage*40 + 16) - (frameCounter%3),g,false);
                    }
                    drawButton(width - 20,height-22,"返回",true,g);
                break;
             case NEW_TOP_SCORE:
                 g.drawString("高分！",20,10,Graphics.TOP|Graphics.LEFT);
                 g.drawString("请输入姓名:",20,30,Graphics.TOP|Graphics.LEFT);
                 
                 if(blinkPhase==0){
                     g.setColor(FOCUS_COLOR);
                     g.fillRect(5,50,width-10,20);
                 }else{
                     g.setColor(HIGHLIGHT_COLOR);
                     g.fillRect(5,50,width-10,20);
                 }
                     
                 drawButton(25,height-22,"确定",true,g);
                 drawButton(width - 25,height-22,"取消",true,g);
                
                 g.setColor(0x0);
                 g.drawString(playerName, width/2, 50, Graphics.TOP | Graphics.HCENTER);
                 break;


        }

        g.setColor(BORDER_COLOR);
        g.drawRect(0,0,width-1,height-1);
        g.drawRect(1,1,width-3,height-3);

    }

    public void drawButton(int x,int y, String text,boolean focus,Graphics g){

        g.setColor(BORDER_COLOR);
        // The button is a 34x20 box centred on x, with the label's top at y.
        g.fillRect(x-17,y-1,34,20);
        g.setColor(0xffffff);
        g.drawRect(x-17,y-2,34,20);
        g.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);

    }
    public int blinkPhase=0;

    public int page=0;

    /**
     * Stores the pressed key for the screen loop
     */
    public void keyPressed(int keycode){
        // The key is only recorded here. The run loop acts on it and clears it each 100 ms tick,
        // so one press is handled once.
        keyCode = keycode;
        keyAction = getGameAction(keycode);


    }
    public int frameCounter = 0;
    public void run() {
        int prevScreen = 0;
        
        while (running){
            frameCounter++;
            // Entering a new screen starts it unblinked and on the first page.
            if (prevScreen != screen) {
                blinkPhase=0;
                page=0;
            }
            repaint();
            serviceRepaints();

            prevScreen=screen;
            switch (screen){

                case SCOREBOARD:
                    if (keyAction==UP) {
                        if (page>0) {
                            page--;
                        }
                    }
                    if (keyAction==DOWN) {
                        if (page<(4 / rowsPerPage)) {
                            page++;
                        }
                    }
                    
                    
                    // right soft key
                    if (keyCode==GameCanvas.keyBack) {
                        // resumes game screen
                        running = false;
                        display.setCurrent(parent);
                    }
                    break;
                case NEW_TOP_SCORE:
                    if (keyAction==RIGHT) {
                        // LEFT and RIGHT both toggle blinkPhase between the two fills of the name
                        // box.
                        blinkPhase=(blinkPhase+1)%2;
                    }
                    if (keyAction==LEFT) {
                        blinkPhase=(blinkPhase+1)%2;
                    }

                    // right soft key
                    if (keyCode==GameCanvas.keyBack) {
                        // return into scoreboard screen
                        screen=SCOREBOARD;
                    }

                    // left soft key
                    if (keyCode==GameCanvas.keyOk) {
                        // shift records down
                        for(int i = names.length-1; i>=insertIndex; i--){
                            // Rows from insertIndex onward move down one place and the last is
                            // dropped. With insertIndex 3, index 3 goes to 4 and index 2 to 3,
                            // which frees index 2 for the new entry.
                            names[i] = names[i-1];
                            scores[i] = scores[i-1];
                        }
                        // insert new record
                        names[insertIndex-1] = playerName;
                        scores[insertIndex-1] = ""+score;

                        // stores records in the recordStore

                        try{
                            // The whole table is rewritten over the existing IDs in the same
                            // layout as the constructor, together with the length table. setRecord
                            // needs these records to exist already, and they are created on first
                            // run.
                            RecordStore rs = RecordStore.openRecordStore("score_send",true);

                            rs.getNumRecords();

                            //store player's name in 1
                            byte[] buffer=(playerName).getBytes();
                            rs.setRecord(1, buffer, 0,buffer.length);

                            byte[] buffer2=(defaultPin).getBytes();
                            rs.setRecord(2, buffer2, 0,buffer2.length);

                            
                            
                            for(int j = 0; j<names.length;j++){
                                byte[] b = (names[j]).getBytes();
                                rs.setRecord(3+(j*2), b, 0, b.length);

                                byte[] c = (scores[j]).getBytes();
                                rs.setRecord(3+(j*2)+1, c, 0, c.length);

                            }
                            //fill array like this: nameLeng,pinLeng,namelength,scorelength,namelength,scorelength...
                            byte lengthReference[]= new byte[2+names.length*2];
                            lengthReference[0]=(byte)playerName.length();//first record
                            lengthReference[1]=(byte)defaultPin.length();//second record
                            for(int i2=0;i2<names.length;i2++){
                                lengthReference[2+i2*2]=(byte)names[i2].length();//name record
                                lengthReference[2+i2*2+1]=(byte)scores[i2].length();//score record
                            }

                            
                           // 2+5*2+1 = 13, the length table record.
                           rs.setRecord(2+names.length*2+1, lengthReference, 0, lengthReference.length);
                           rs.closeRecordStore();

                        }catch(Exception e){
                            display.setCurrent(new Alert("错误！","积分保存失败！",null,null));
                        }

                        // The screen returns to the table even if saving threw, after an alert,
                        // and the in-memory table keeps the new entry.
                        screen=SCOREBOARD;
                    }

                    if (keyAction==FIRE) {
                        // shows the textbox
                        nameField = new TextField("姓名:", playerName, 8, TextField.ANY);
                        inputForm = new Form("输入姓名");
                        inputForm.append(nameField);
                        inputForm.append("姓名是由英文字符和数字组成，" +
                        "不超过8个字符。\n");
                        inputForm.addCommand(cancelCommand);
                        inputForm.addCommand(okCommand);
                        display.setCurrent(inputForm);
                        // The form replaces this canvas while the loop keeps ticking behind it.
                        // Input resumes when commandAction sets the canvas current again.
                        inputForm.setCommandListener(this);
                        
                    }

                break;


            } // end switch

            


            keyAction=0;
            keyCode=0;

            try{
                Thread.sleep(100);
            } catch (Exception ie) { }
        }
        running = true;
    }

    /**
     * The name must be non-empty and made only of ASCII letters and digits. Otherwise an alert
     * shows for 2 seconds, after which MIDP returns to the form that was current.
     */
    public boolean validateName(){

        String temp = nameField.getString();
        
        boolean isValid = true;

        // Validate name length
        if(temp.length() == 0){
            isValid = false;
        }

        // Validate name characters
        for (int i=0;i<temp.length();i++){
            char c = temp.charAt(i);
            if (!(c>='0' && c<='9') && !(c>='a' && c<='z') && !(c>='A' && c<='Z') ) {
                isValid = false;
            }
        }



        if (!isValid) {
            Alert alert = new Alert("错误！","用户名只能由英文字母和数字组成，"
                    +"请正确输入您的用户名，然后再试！",null,null);
            alert.setTimeout(2000);
            display.setCurrent(alert);
        }

        return isValid;
    }
    /**
     * Handles the commands for nameField
     */
    public void commandAction(Command c,Displayable d){
        if(c==okCommand){
            // Validates the username
            if (!validateName()) return;
            // The name changes only in memory here. It is written to the store when the left soft
            // key saves the table.
            playerName = nameField.getString();
            // back to the score canvas
            display.setCurrent(this);
            inputForm=null;
        }else if(c == cancelCommand){
            // back to the score canvas
            display.setCurrent(this);
            inputForm=null;
        }
    }


 
    /**
     * With up true it draws an upward arrow whose tip is at originY and which widens downward.
     * False draws the mirror image pointing down.
     */
    public void drawArrow(int originX,int originY, Graphics g,boolean up) {
        if(up){
            g.fillRect(originX, originY, 1, 1);
            g.fillRect(originX-1, originY+1, 3, 1);
            g.fillRect(originX-1, originY+2, 3, 1);
            g.fillRect(originX-2, originY+3, 5, 1);
        }else{
            g.fillRect(originX, originY, 1, 1);
            g.fillRect(originX-1, originY-1, 3, 1);
            g.fillRect(originX-1, originY-2, 3, 1);
            g.fillRect(originX-2, originY-3, 5, 1);
        }
    }


}
