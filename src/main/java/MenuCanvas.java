/*
 * Shows a loading animation, then a main menu with settings, controls, help and info screens, and
 * hands control to MazeCanvas to start play. The constructor creates the audio players, cuts three
 * packed resources into image arrays by byte range, reads saved settings, and starts a thread
 * whose run loop repaints every frameDelay milliseconds while running is true. paint switches on
 * menuState: state 6 shows one loading step per paint, and on frame 18 it builds the MazeCanvas
 * and moves to state 0. keyPressed moves the cursors and changes menuState, and state 5 restarts
 * the thread and calls enterGame, which passes level, settings and resultMusic to mazeScreen and
 * makes it current. Settings persist as three records that saveSettings rebuilds and loadSettings
 * reads back by position.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Основной класс меню
 */
public final class MenuCanvas extends Canvas implements Runnable {
    /**
     * Used to leave the menu through exitToMenu, and passed on to MazeCanvas.
     */
    private Stripmaze midlet;
    /**
     * Created only in startGame, on loading frame 18, so enterGame depends on the loading
     * animation having finished first.
     */
    private MazeCanvas mazeScreen;
    
    /*Текущее состояние меню*/
    private int menuState;
    /*Смещение картинки относительно точки*/
    private int anchor = Graphics.LEFT | Graphics.TOP;
    /*Текущий пункт меню*/
    private int menuIndex;
   
    //загрузочные константы
    /*Флаг состояния загрузки*/
    private boolean loaded;
    /*Поток загрузки*/
    private Thread thread;
    /*Номер кадра*/
    private int frame;
    /*Флаг работы нити*/
    private boolean running;
    /*Задержка между  отрисовкой кадров*/
    private int frameDelay = 200;
    
    //константы изображений
    /*Массивы изображений*/
    private Image spriteLetra[] = new Image[6];
    /*Массивы букв и цифр*/
    private char buk[], numbers[];
    /**
     * Indexed by digit value, the same index the numbers array gives, so NumSet[c] draws
     * numbers[c]; it is also handed to MazeCanvas.
     */
    private Image NumSet[] = new Image[10];
    /*Изображения картинок загузки*/
    private Image splash, zagr[] = new Image[10];
    
    
    //переменные меню
    /*Текущий уровень игры*/
    private int level;
    /*Имя набора данных*/
    private String recordName;
    /*Набор данных*/
    private RecordStore recordStore;
    /*Вектор данных*/
    private boolean flags[];
    /*Текущий пункт настроек*/
    private int selection;
    /*Координаты курсора*/
    private int cursorY, settingsCursorY;
    /*Размеры экрана*/
    private int width, height;
    
    
    //настройки
    /*Настройки*/
    private boolean musicOn, soundOn, vibrationOn;
    /*Количество сохраненных данных*/
    private int recordCount;
    
    //аудио
    /*Плеер игры*/
    private Player resultMusic, music;
    
    /**
     * Конструктор класса
     * @param midlet текущий мидлет
     */
    public MenuCanvas(Stripmaze midlet) {
        
    // These defaults hold only until loadSettings replaces them from stored records, and they are
    // what gets written when the store is empty.
    musicOn = true; soundOn = true; vibrationOn = true;
    // The screen size is fixed rather than queried, and it bounds the loading fill, every clip
    // reset in paint and the region repainted by run.
    width = 176; height = 208; 
    // Must be true before the thread starts, or run exits at once and the loading animation never
    // advances.
    running = true;
    // cursorY=115 and settingsCursorY=125 are the first rows of both lists, matching the start Y
    // values in paint.
    loaded = true; cursorY = 115;frame=0;settingsCursorY = 125;
    // A character's index c in buk selects cell c of the glyph strip spriteLetra[1], whose cells
    // are 7 pixels wide. For example 'v' is index 2, so the strip is drawn at X-14 and the 7x9
    // clip at X shows only its third cell. A character not found in buk draws nothing and does not
    // advance X.
    buk = new char[] { 'a', 'b', 'v', 'g', 'd', 'e', 'j', 'z', 'i',
                'k', 'l', 'm', 'n', 'o', 'p', 'r', 's', 't', 'y',
                'f', 'x', 'c', 'q', 'w', 'h', ')', '&', '(', '%', 
                'u', '$', ':', '.','-', '*','#',' '}; 
    // Index equals the digit's value, which keeps this array aligned with NumSet.
    numbers = new char[] {'0', '1', '2', '3', '4', 
    '5', '6', '7', '8', '9'
    };
    // loadSettings and saveSettings both use this name, so the store they read and rebuild is the
    // same.
    recordName = "rec_bool";
    // State 6 is the loading animation, so the first paints step through frames before any menu
    // appears.
    menuIndex = 0; selection = 0; menuState = 6;
    level = 0;
    
        this.midlet = midlet;
        // Full-screen mode gives paint the whole display, which the fixed 176x208 coordinates
        // below assume.
        setFullScreenMode(true);
        try {
            // Any failure here is swallowed and leaves resultMusic null. It is prefetched later,
            // in enterGame, not here.
            resultMusic = Manager.createPlayer(
                    getClass().getResourceAsStream("/l.mid"),"audio/midi");
        }catch (Exception e) {}
        
        try {
            music = Manager.createPlayer(
                    getClass().getResourceAsStream("/m.mid"),"audio/midi");
            // Prefetching lets music.start on loading frame 18 begin playback without loading the
            // resource at that moment.
            music.prefetch();
        }catch (Exception e) {}
        
            //загрузочные
        try {
            // Each resource is read one byte at a time into memory before it is decoded. An
            // exception anywhere in this block skips every later load and leaves the remaining
            // array slots null.
            InputStream is = getClass().getResourceAsStream
                    ("/logo.aga");
            ByteArrayOutputStream os =new ByteArrayOutputStream();
            int k;
            while((k=is.read())!=-1) os.write(k);
            is.close();
        
            byte b[] = os.toByteArray();
            // Each image is decoded from an (offset, length) slice of one buffer, and each slice
            // starts where the previous one ends: 0+360 = 360, and 360+119 = 479.
            zagr[0] = Image.createImage(b,0,360);
            zagr[1] = Image.createImage(b,360,119);
            zagr[2] = Image.createImage(b,479,120);
            zagr[3] = Image.createImage(b,599,119);
            zagr[4] = Image.createImage(b,718,112);
            zagr[5] = Image.createImage(b,830,116);
            zagr[6] = Image.createImage(b,946,119);
            zagr[7] = Image.createImage(b,1065,119);
            zagr[8] = Image.createImage(b,1184,117);
            zagr[9] = Image.createImage(b,1301,132);
            System.gc();
            
                //цифры
            InputStream i2 = getClass().getResourceAsStream
                    ("/num.aga");
            ByteArrayOutputStream op =new ByteArrayOutputStream();
            int kq;
            while((kq=i2.read())!=-1) op.write(kq);
            i2.close();
        
            byte q[] = op.toByteArray();
            // The digit slices are contiguous in the same way, for example 0+139 = 139 and 139+135
            // = 274.
            NumSet[0] = Image.createImage(q,0,139);
            NumSet[1] = Image.createImage(q,139,135);
            NumSet[2] = Image.createImage(q,274,138);
            NumSet[3] = Image.createImage(q,412,138);
            NumSet[4] = Image.createImage(q,550,139);
            NumSet[5] = Image.createImage(q,689,138);
            NumSet[6] = Image.createImage(q,827,138);
            NumSet[7] = Image.createImage(q,965,135);
            NumSet[8] = Image.createImage(q,1100,139);
            NumSet[9] = Image.createImage(q,1239,136);
            
            System.gc();
            
            //меню
            InputStream ois = getClass().getResourceAsStream
                    ("/m.aga");
            ByteArrayOutputStream oos =new ByteArrayOutputStream();
            int kk;
            while((kk=ois.read())!=-1) oos.write(kk);
            ois.close();
        
            byte bl[] = oos.toByteArray();
            // From their use in paint: 0 is the cursor, 1 the glyph strip, 2 and 3 the on and off
            // indicators, 4 the full-screen background, and 5 an image on the info screen. The
            // slices are contiguous, for example 888+4638 = 5526.
            spriteLetra[0] = Image.createImage(bl,0,138);
            spriteLetra[1] = Image.createImage(bl,138,458);
            spriteLetra[2] = Image.createImage(bl,596,148);
            spriteLetra[3] = Image.createImage(bl,744,144);
            spriteLetra[4] = Image.createImage(bl,888,4638);
            spriteLetra[5] = Image.createImage(bl,5526,204);
        
            System.gc();
        }catch (Exception e) {}
        // Settings are read before the thread starts, so the music flag is known by the time frame
        // 18 decides whether to start playback.
        loadSettings();
        // This thread drives the loading animation, since paint advances frame only when a repaint
        // happens.
        try{thread=new Thread(this);
            thread.start();}catch (Exception e) {}
    }
  
    /**
     * Метод отрисовки экрана
     * @param g графика
     */
    public final void paint(Graphics g) {
       // Every state draws the whole screen from scratch except state 6, which adds one piece per
       // frame on top of earlier frames.
       switch(menuState) {
            case 6:
                // frame counts paints, not timer ticks. Only frame 0 clears the background, and
                // frames 1 to 12 each add one image at a fixed spot. Frames 13 and 15 to 17 draw
                // nothing, and frame 14 shows the splash.
                switch(frame) {
                    // The fill at frame 0 is the only clear, so each later loading frame is
                    // layered over what is already shown.
                    case 0:
                        g.setColor(108,166,209);
                        g.fillRect(0,0,width,height);
                        g.drawImage(zagr[0],35,81,anchor);
                        break;
                        
                    case 1:
                        g.drawImage(zagr[4],35,129,anchor);
                        break;
                        
                    case 2:
                        g.drawImage(zagr[5],43,130,anchor);
                        break;
                        
                    case 3:
                        g.drawImage(zagr[7],54,129,anchor);
                        break;
                        
                    case 4:
                        g.drawImage(zagr[3],64,130,anchor);
                        break;
                        
                    case 5:
                        g.drawImage(zagr[6],75,130,anchor);
                        break;
                        
                    case 6:
                        g.drawImage(zagr[1],86,130,anchor);
                        break;
                        
                    case 7:
                        g.drawImage(zagr[2],97,130,anchor);
                        break;
                        
                    case 8:
                        g.drawImage(zagr[7],108,129,anchor);
                        break;
                        
                    case 9:
                        g.drawImage(zagr[4],119,129,anchor);
                        break;
                        
                    case 10:
                        g.drawImage(zagr[8],127,130,anchor);
                        break;
                        
                    case 11:
                        g.drawImage(zagr[3],138,130,anchor);
                        break;
                        
                    case 12:
                        g.drawImage(zagr[9],65,111,anchor);
                        break;
                        
                   case 14:
                       // The splash is read from its own resource when frame 14 is painted, and it
                       // covers the loading images drawn before it.
                       try{splash=Image.createImage("/splash.aga");
                   g.drawImage(splash,0,0,anchor);
                   }catch(Exception e) {}
                       break;
                       
                   case 18:
                        // startGame discards the loading images and builds mazeScreen. Switching
                        // to state 0 makes the next repaint from the still-running thread draw the
                        // main menu.
                        startGame();
                        menuState = 0;
                        if (musicOn) {
                        // Playback starts only if the stored or toggled music setting is on, and a
                        // null or failed player is ignored.
                        try{music.start();}catch(Exception e){}
                            }
                        break;
                        
                   case 19:
                            running=false;
                            break;
                }
            frame++;
            break;
            
                
            case 0:
                // Background first, so the text and cursor below are drawn over it.
                g.drawImage(spriteLetra[4],0,0,anchor);
                // Rows start at (70, 115) and are 12 pixels apart, in step with cursorY.
                int X = 70; int Y = 115;
                // The five rows map in order to menuIndex 0 to 4 in keyPressed, so the order here
                // must match that switch.
                String menu[] = new String[] {"igrat(", "nastroiki", 
                "ypravlenie", "pomoh(","info"};
                for (int i = 0; i < menu.length; i++) {
                    for (int j = 0; j < menu[i].length(); j++) {
                        char ch = menu[i].charAt(j);
                        // The whole buk array is scanned for each character. X advances 6 while
                        // the clip is 7 wide, so neighbouring glyph cells overlap by one pixel
                        // column.
                        for(int c = 0; c < buk.length ; c++) {
                        if (ch == buk[c]) {
                        g.setClip(X,Y,7,9);
                        g.drawImage(spriteLetra[1],X-c*7, Y,anchor);
                            // The clip is reset after each character so the cursor and labels
                            // drawn later are not cut to the last glyph cell.
                            X+=6;}}g.setClip(0,0,width,height);}
                Y += 12; X = 70;}
                // The cursor is drawn at X 56, left of the text that starts at 70, and its Y
                // follows cursorY.
                g.drawImage(spriteLetra[0],56,cursorY,anchor); 
                // The two soft-key labels sit on row 198, one at the left edge and one from X 137,
                // and use the same glyph lookup as the menu rows.
                String select = "v&brat(*"; X = 2; Y = 198;
                for (int i = 0; i < select.length(); i++) {
                    char ch = select.charAt(i);
                    for(int c = 0; c < buk.length ; c++) {
                    if (ch == buk[c]) {
                    g.setClip(X,Y,7,9);
                    g.drawImage(spriteLetra[1],X-c*7, Y,anchor);
                    X+=6;}g.setClip(0,0,width,height);}}
                String exit = "v&xod#"; X = 137; Y = 198;
                for(int i = 0; i < exit.length(); i++) {
                    char ch = exit.charAt(i);
                    for(int c = 0; c < buk.length ; c++) {
                    if (ch == buk[c]) {
                    g.setClip(X,Y,7,9);
                    g.drawImage(spriteLetra[1],X-c*7, Y,anchor);
                    X+=6;}g.setClip(0,0,width,height);}}
                break;

            
            case 1:
                g.drawImage(spriteLetra[4],0,0,anchor);
                // Settings rows start at Y 125, matching the initial settingsCursorY.
                X = 70; Y = 125;
                // Row order matches selection 0 to 2 in keyPressed.
                String sett[] = new String[] {"myz&ka","zvyk","vibra"};
                for (int i = 0; i < sett.length; i++) {
                    for (int j = 0; j < sett[i].length(); j++) {
                        char ch = sett[i].charAt(j);
                        for(int c = 0; c < buk.length ; c++) {
                        if (ch == buk[c]) {
                        g.setClip(X,Y,7,9);
                        g.drawImage(spriteLetra[1],X-c*7, Y,anchor);
                            X+=6;}}g.setClip(0,0,width,height);}
                Y += 12; X = 70;}
                // Indicator rows 125, 137 and 149 match the settings rows. Row order follows
                // selection: 0 musicOn, 1 soundOn, 2 vibrationOn.
                if(musicOn) g.drawImage(spriteLetra[2],114,125,anchor);
                else g.drawImage(spriteLetra[3],114,125,anchor);
                if(soundOn) g.drawImage(spriteLetra[2],114,137,anchor);
                else g.drawImage(spriteLetra[3],114,137,anchor);
                if(vibrationOn) g.drawImage(spriteLetra[2],114,149,anchor);
                else g.drawImage(spriteLetra[3],114,149,anchor);
                // Drawn after the indicators, at the row given by settingsCursorY = 125 +
                // 12*selection.
                g.drawImage(spriteLetra[0],56,settingsCursorY,anchor);
                String back[] = new String[] {"v&brat(*", "nazad#" };
                X = 2; Y = 198;
                // back[0] is the left soft-key label and back[1] the right one, matching the keys
                // keyPressed handles on this screen.
                for (int i = 0; i < back[0].length(); i++) {
                    char ch = back[0].charAt(i);
                    for(int c = 0; c < buk.length ; c++) {
                    if (ch == buk[c]) {
                    g.setClip(X,Y,7,9);
                    g.drawImage(spriteLetra[1],X-c*7, Y,anchor);
                    X+=6;}g.setClip(0,0,width,height);}}
                X = 137; Y = 198;
                for(int i = 0; i < back[1].length(); i++) {
                    char ch = back[1].charAt(i);
                    for(int c = 0; c < buk.length ; c++) {
                    if (ch == buk[c]) {
                    g.setClip(X,Y,7,9);
                    g.drawImage(spriteLetra[1],X-c*7, Y,anchor);
                    X+=6;}g.setClip(0,0,width,height);}
                }
                break;


            case 2:
                // The controls screen, with text rows from Y 104.
                g.drawImage(spriteLetra[4],0,0,anchor);
                X = 54; Y = 104;
                String control[] = new String[] {"djoistik ili:", 
                "- vverx", "- vniz", "- vpravo",
                    "- vlevo","- menu"};
                for (int i = 0; i < control.length; i++) {
                    for (int j = 0; j < control[i].length(); j++) {
                        char ch = control[i].charAt(j);
                        for (int c = 0; c < buk.length ; c++) {
                        if (ch == buk[c]) {
                        g.setClip(X, Y, 7, 9);
                        g.drawImage(spriteLetra[1],X-c*7, Y,anchor);
                            // After the first row, X resets to 69 rather than 54, which leaves
                            // room for the key digit drawn at X 54 on each later row.
                            X+=6;}}g.setClip(0,0,width,height);}Y += 12; X = 69;}
                //цифры клавиш управления
                String keyDigits[] = new String[] {" ","2","8","6","4","0"}; 
                X = 54; Y = 104;
                for (int i = 0; i < keyDigits.length; i++) {
                    for (int j = 0; j < keyDigits[i].length(); j++) {
                        char ch = keyDigits[i].charAt(j);
                        for (int c = 0; c < numbers.length ; c++) {
                        if (ch == numbers[c]) {if(numbers[c]!=' ')
                        g.drawImage(NumSet[c], X, Y,anchor);
                            // X resets to 54 for every row, so each digit lands in the column left
                            // of its indented text.
                            X+=6;}}}Y += 12; X = 54;}
                String controlsBack[] = new String[] {"nazad#" };
                X = 137; Y = 198;
                for(int i = 0; i < controlsBack[0].length(); i++) {
                    char ch = controlsBack[0].charAt(i);
                    for(int c = 0; c < buk.length ; c++) {
                    if (ch == buk[c]) {
                    g.setClip(X,Y,7,9);
                    g.drawImage(spriteLetra[1],X-c*7, Y,anchor);
                    X+=6;}g.setClip(0,0,width,height);}}
                break;


            case 3:
                // The help screen, drawn the same way as the other sub-screens, with rows from Y
                // 104 at X 60 and only the right soft-key label.
                g.drawImage(spriteLetra[4],0,0,anchor);
                X = 60; Y = 104;
                String task[] = new String[] {"zadaqa:", "pomestit(", 
                "oba warika", "na krasn&e", "kvadrat&",
                    "odnovrmenno"};
                for (int j = 0; j < task.length; j++) {
                    for (int k = 0; k < task[j].length(); k++) {
                        char ch = task[j].charAt(k);
                        for (int c = 0; c < buk.length ; c++) {
                        if (ch == buk[c]) {
                        g.setClip(X, Y, 7, 9);
                        g.drawImage(spriteLetra[1],X-c*7, Y,anchor);
                            X+=6;}}g.setClip(0,0,width,height);}Y += 12; X = 60;}
                String helpBack[] = new String[] {"nazad#" };
                X = 137; Y = 198;
                for(int k = 0; k < helpBack[0].length(); k++) {
                    char ch = helpBack[0].charAt(k);
                    for(int c = 0; c < buk.length ; c++) {
                    if (ch == buk[c]) {
                    g.setClip(X,Y,7,9);
                    g.drawImage(spriteLetra[1],X-c*7, Y,anchor);
                    X+=6;}g.setClip(0,0,width,height);}}
                break;
            
                
            case 4:
                // The info screen, with rows from Y 104 at X 54, followed by images placed at
                // fixed positions.
                g.drawImage(spriteLetra[4],0,0,anchor);
                X = 54; Y = 104;
                String inf[] = new String[] {"versi$  .", "razrabotqiki:",
                    "i.petrov", "n.sidorov", "m.orlov"};
                for (int j = 0; j < inf.length; j++) {
                    for (int k = 0; k < inf[j].length(); k++) {
                        char ch = inf[j].charAt(k);
                        for (int c = 0; c < buk.length ; c++) {
                        if (ch == buk[c]) {
                        g.setClip(X, Y, 7, 9);
                        g.drawImage(spriteLetra[1],X-c*7, Y,anchor);
                            X+=6;}}g.setClip(0,0,width,height);}Y += 12; X = 54;}
                // spriteLetra[5] and the digit images after it use fixed positions: four digits 7
                // pixels apart on row 167, and two on row 104 beside the first text row.
                g.drawImage(spriteLetra[5],54,167,anchor);
                g.drawImage(NumSet[2],116,167,anchor);
                g.drawImage(NumSet[0],123,167,anchor);
                g.drawImage(NumSet[0],130,167,anchor);
                g.drawImage(NumSet[5],137,167,anchor);
                g.drawImage(NumSet[1],96,104,anchor);
                g.drawImage(NumSet[0],108,104,anchor);
                String infoBack[] = new String[] {"nazad#" };
                X = 137; Y = 198;
                for(int k = 0; k < infoBack[0].length(); k++) {
                    char ch = infoBack[0].charAt(k);
                    for(int c = 0; c < buk.length ; c++) {
                    if (ch == buk[c]) {
                    g.setClip(X,Y,7,9);
                    g.drawImage(spriteLetra[1],X-c*7, Y,anchor);
                    X+=6;}g.setClip(0,0,width,height);}}
                break;

                
            // On the first paint in this state, the loading caption is drawn, the repaint thread
            // is restarted (enterGame stops it) and frame is set to 0. enterGame then runs on the
            // paint where frame reaches 4, about four frame delays later.
            case 5:
                // loaded is set false only by the main-menu select of row 0, so this block runs
                // once per entry into state 5.
                if (!loaded) {
                    g.drawImage(spriteLetra[4],0,0,anchor);
                    String str = "zagryzka";
                    int x = 64;
                    for (int i = 0; i < str.length(); i++) {
                        char ch = str.charAt(i);
                        for(int c = 0; c < buk.length ; c++) {
                        if (ch == buk[c]) {
                        g.setClip(x,140,7,9);
                        g.drawImage(spriteLetra[1],x-c*7,140,anchor);
                        x+=6;}g.setClip(0,0,width,height);}}
                    // enterGame sets running false, so a new thread is needed here to keep the
                    // paints coming that bring frame up to 4.
                    running = true;
                    // A failed start is ignored, and then frame never reaches 4 unless something
                    // else triggers repaints.
                    try { thread = new Thread(this); thread.start(); }
                    catch (Exception exception) {}
                    frame = 0;
                    loaded = true;}
                // Frames 0 to 3 only count paints, so this gives the loading caption a short time
                // on screen before the game takes over.
                if (frame == 4) enterGame();
                frame++;
                break;
        }
    }

    /**
     * Метод старта игры
     */
    private void startGame() {
        //очищаем изображения загрузки
        splash = null;zagr[9] = null;zagr[8] = null;zagr[7] = null;
        zagr[6] = null;zagr[5] = null;zagr[4] = null;zagr[3] = null;
        zagr[2] = null;zagr[1] = null;zagr[0] = null; zagr = null;
        // After this, zagr itself is null, so painting state 6 again would throw
        // NullPointerException; state 6 is never set again in this class.
        System.gc();
        // MazeCanvas gets the glyph strip and digit images, so it can draw text and numbers the
        // same way this menu does.
        mazeScreen = new MazeCanvas(midlet, this, spriteLetra[1], NumSet);
    }

    /**
     * Метод для обработки нажатий
     * @param keyCode код клавиши
     */
    public final void keyPressed(int keyCode) {
        // The negative codes are device key codes, handled the same way as the keypad keys.
        switch (menuState) {
            // Main menu: up, down and select keys change the cursor or the state, and the exit key
            // is checked separately below.
            case 0:
                if (keyCode==Canvas.KEY_NUM2 || keyCode==-1) { 
                    // menuIndex stays within 0 to 4, one per main-menu row. cursorY moves 12 per
                    // step, so cursorY = 115 + 12*menuIndex.
                    if(menuIndex > 0) { cursorY -= 12; menuIndex--; 
                    repaint(); System.gc();}
                }else if (keyCode==Canvas.KEY_NUM8 || keyCode==-2) { 
                    // With menuIndex at most 4, cursorY peaks at 115 + 12*4 = 163, the fifth row.
                    if(menuIndex < 4) { cursorY += 12; menuIndex++; 
                    repaint(); System.gc();}
                }else if(keyCode==Canvas.KEY_NUM5 || keyCode==Canvas.KEY_STAR || keyCode==-6 || keyCode==-5) {
                switch(menuIndex) {
                    case 0:
                        // Setting loaded false arms the one-time setup in paint state 5. The menu
                        // music is stopped before the game starts.
                        menuState = 5; loaded=false;
                        if (music != null) {
                            try { music.stop(); } catch (Exception ex) {}}repaint();
                        break;
                    case 1:
                        // Rows 1 to 4 each open their screen by setting menuState to the same
                        // number.
                        menuState = 1; repaint();
                        break;
                    case 2:
                        menuState = 2; repaint();
                        break;
                    case 3:
                        menuState = 3; repaint();
                        break;
                    case 4:
                        menuState = 4; repaint();
                        break;}}
                // This check is outside the else-if chain, so the exit key works in the main menu
                // whatever else was tested.
                if (keyCode==Canvas.KEY_POUND || keyCode==-7) midlet.exitToMenu();
                break;
            
            // Settings screen: up and down move within three rows, and select flips the chosen
            // setting.
            case 1:
                if(keyCode==Canvas.KEY_NUM2 || keyCode==-1) { if(selection > 0) {
                    settingsCursorY -= 12;selection--; 
                    repaint(); }
                }else if (keyCode==Canvas.KEY_NUM8 || keyCode==-2) { 
                    // selection is capped at 2, so settingsCursorY goes no lower than 125 + 24 =
                    // 149, the vibration row.
                    if(selection < 2) { 
                    settingsCursorY += 12; selection++; 
                    repaint();}
                    }else if(keyCode==Canvas.KEY_NUM5 || keyCode==Canvas.KEY_STAR || keyCode==-6 || keyCode==-5) {
                        switch(selection) {
                            // Music takes effect at once by stopping or starting the player, while
                            // sound and vibration only change flags passed on later through
                            // enterGame.
                            case 0:if(musicOn) {musicOn=false; if (music != null) {
                            try { music.stop();}catch(Exception e){}}}
                                else {musicOn=true; if (music != null) {
                            try { music.start();}catch(Exception e){}}}
                                break;
                            case 1:
                            if(soundOn) soundOn=false;
                            else soundOn=true;
                            break;
                            case 2:
                            if(vibrationOn) vibrationOn=false;
                            else vibrationOn=true;
                            break;}repaint();
                            // Every toggle rewrites the store, also storing the current level, so
                            // a change survives a restart.
                            saveSettings(level);}
                break;}
        // This applies to the four sub-screens. Only the main-menu cursor is reset, so the
        // settingsCursorY and selection keep their position.
        if(menuState > 0 && menuState < 5) {
            // The exit key on a sub-screen returns to the main menu instead of leaving.
            if(keyCode==Canvas.KEY_POUND || keyCode==-7) { menuState = 0; menuIndex = 0; 
            cursorY = 115; repaint(); }}
    }
    
    /**
     * Метод для запуска игрового процесса
     */
    private void enterGame() {
         // The menu player is stopped and released, and resultMusic is prefetched only on this
         // path, while music is still non-null.
         try {
            // On the first entry this stops the menu music, frees the player and nulls it. Later
            // calls skip the block, so resultMusic is prefetched only once.
            if (music != null) {
                music.stop();
                music.realize();
                music.deallocate();
                music = null;
                resultMusic.prefetch();
            }
        } catch (Exception e) {}
         
        // level is the value read by loadSettings or last passed to saveSettings. Any error in the
        // player handling above is swallowed before this call runs.
        mazeScreen.startGame(level, vibrationOn, soundOn, resultMusic);
        //переходим на игровой экран
        Stripmaze.display.setCurrent(mazeScreen);
        // Resetting to state 0 means the main menu shows if this canvas becomes current again.
        menuState = 0;
        // Stops the repaint loop in run after its current sleep.
        running = false;
    }
    
        /**
         * Метод для подгрузки сохраненных данных
         */
        private void loadSettings() {
       // position maps the record read on each pass to a setting: 1 to music, 2 to sound, 3 to
       // vibration.
       int position = 1;
       
       //Загружаем настройки и уровень
        try {recordStore = RecordStore.openRecordStore(recordName, true);}
        catch(Exception e) {}
        // If the store did not open, the error is ignored and recordCount stays 0, so defaults are
        // written next.
        try { recordCount = recordStore.getNumRecords();} catch (Exception e) { }
        // An empty store gets the current default flags with level 0, so there are records to
        // read.
        if (recordCount == 0) {saveSettings(0);}
        try {
            // One 50-byte buffer is reused. getRecord copies each record into it, and the stream
            // over the same array reads from the start after each reset. A record is 5 bytes: a
            // boolean, then an int.
            byte b[] = new byte[50];
            ByteArrayInputStream bis = new ByteArrayInputStream(b);
            DataInputStream dis = new DataInputStream(bis);
            for (int i = 1; i <= recordStore.getNumRecords(); i++) {
                recordStore.getRecord(i, b, 0);
                boolean r = dis.readBoolean();
                // level is read from every record, so the last one read wins. saveSettings writes
                // the same level into all three.
                level=dis.readInt();
                switch (position++) {
                    case 1:
                        if (r) {musicOn=true;}
                        else {musicOn=false;}
                        break;
                    case 2:
                        if (r) {soundOn=true;}
                        else {soundOn=false;}
                        break;
                    case 3:
                        if (r) {vibrationOn=true;}
                        else {vibrationOn=false;}
                        break;
                }
                // Moves the stream back to offset 0, its default mark, so the next record's bytes
                // are read from the beginning.
                bis.reset();
            }
            bis.close();dis.close();
        } catch (Exception e) {}
        // Closed whether or not the reads succeeded. Any failure is ignored and leaves the
        // defaults in place.
        try {recordStore.closeRecordStore();} catch (Exception e) {}   
    }

    /**
     * Тело нити загрузки: периодическая перерисовка экрана
     */
    public final void run() {
        // Repaints the full screen about every 200 ms until running is false. An interrupted sleep
        // also ends the loop, through the catch.
        try {
            while (running) {
                repaint(0, 0, width, height);
                Thread.sleep(frameDelay); }
        } catch (Exception exception) {}
    }

    /**
     * Сохранение настроек
     */
    public final void saveSettings(int newLevel) {
// The store is deleted and rebuilt so that record IDs restart at 1. loadSettings reads IDs 1 to 3
// and assigns them by position, so the order musicOn, soundOn, vibrationOn here must match its
// switch.
int r = 0;flags = new boolean[3];
// The index here sets the record order: flags[0] becomes record 1, and so on.
flags[0] = musicOn; flags[1] = soundOn; flags[2] = vibrationOn;
// The stored level becomes the current one, so the next enterGame starts at this level.
level = newLevel; 
// Fails when the store does not exist yet, which is ignored so the first save can go ahead.
try {RecordStore.deleteRecordStore(recordName);}catch (Exception e) {}

//Сам сейвинг
try {recordStore = RecordStore.openRecordStore(recordName, true);}catch(Exception e){}
try {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    byte b[];
    // Each record is writeBoolean then writeInt, 5 bytes. For example, musicOn true with level 3
    // gives 01 00 00 00 03.
    for (r = 0; r < flags.length; r++) {
        dos.writeBoolean(flags[r]);
        dos.writeInt(level);
        dos.flush();
        b = bos.toByteArray();
        recordStore.addRecord(b, 0, b.length);
        // Clearing the buffer after each addRecord keeps every record to its own 5 bytes instead
        // of adding up the earlier ones.
        bos.reset();}bos.close(); dos.close();
    } catch (Exception e){}
// Closed even after a failed write. Errors here are ignored, so a failed save leaves no sign
// beyond missing records.
try{recordStore.closeRecordStore();} catch(Exception e) {}
    }
}
