package javax.microedition.lcdui;

import java.util.Vector;

/**
 * Reaches the commands and the listener of a screen, which MIDP keeps package-private, so that a
 * test presses a command by its label and selects a list entry as the phone's keys would.
 */
public class Screens {

    public static void press(Displayable screen, String label) {
        Vector commands = screen.getCommands();
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (command.getLabel().equals(label)) {
                screen.getCommandListener().commandAction(command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen.getTitle());
    }

    public static boolean has(Displayable screen, String label) {
        Vector commands = screen.getCommands();
        for (int i = 0; i < commands.size(); i++) {
            if (((Command) commands.elementAt(i)).getLabel().equals(label)) {
                return true;
            }
        }
        return false;
    }

    public static void select(List list, int index) {
        list.setSelectedIndex(index, true);
        list.getCommandListener().commandAction(List.SELECT_COMMAND, list);
    }
}
