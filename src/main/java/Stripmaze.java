import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Мидлет игры: создаёт меню и завершает приложение
 */
public class Stripmaze extends MIDlet {
    /*Дисплей мидлета*/
    public static Display display;
    /*Экран меню*/
    private MenuCanvas menu;

    public void startApp() {
        display = Display.getDisplay(this);
        if (menu == null) menu = new MenuCanvas(this);
        display.setCurrent(menu);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Выход из приложения
     */
    public void exitToMenu() {
        destroyApp(true);
        notifyDestroyed();
    }
}
