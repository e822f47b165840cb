/*
 * Runs a background loop that wakes every interval milliseconds and, while running is true, works
 * for its Manager: it loads a language as soon as the language list's highlight changes, rewrites
 * the remaining-time and speed lines on the current form from the bytes moved since the last tick,
 * and steps the search gauge. It reaches Manager's private state through static accessors, and
 * cancel only ends the loop after the current sleep.
 */
package Manager;

import javax.microedition.lcdui.StringItem;

class ProgressUpdater extends Thread {
    private int interval;
    public boolean running;
    private final Manager parent;

    /**
     * Vytvoří a inicializuje vlákno ukazatele průběhu
     *
     * @param interval prodleva mezi obnovováním údajů o průběhu
     */
    ProgressUpdater(Manager parent, int interval) {
        this.parent = parent;
        running = true;
        this.interval = interval;
    }

    /**
     * Zastaví aktualizaci údajů
     */
    public final void cancel() {
        running = false;
    }

    /**
     * Vrátí odhad zbývajícího času ve formátu h:mm:ss
     *
     * @param remaining zbývající počet bajtů
     * @param bytesPerInterval počet bajtů přenesených za poslední tři sekundy
     */
    private static String formatRemaining(long remaining, int bytesPerInterval) {
        // Fewer than 3 bytes per interval would give a rate of 0 bytes per second, so no estimate
        // is made. Example: 30720 bytes left at 3072 per interval is 1024 per second, giving "
        // 00:30".
        if (bytesPerInterval < 3) {
            return " ?";
        } else {
            String text = " ";
            long seconds = remaining / (bytesPerInterval / 3);
            if (seconds / 3600L > 0L) {
                text = text.concat(String.valueOf(seconds / 3600L)).concat(":");
            }

            long rest = seconds % 3600L;
            if (rest / 60L < 10L) {
                text = text.concat("0");
            }

            text = text.concat(String.valueOf(rest / 60L)).concat(":");
            long secs = rest % 60L;
            if (secs < 10L) {
                text = text.concat("0");
            }

            // A zero seconds field is shown as 01, so 60 s reads " 01:01".
            if (secs == 0L) {
                ++secs;
            }

            return text.concat(String.valueOf(secs));
        }
    }

    /**
     * Hlavní funkce vlákna
     */
    public final void run() {
        while (running) {
            try {
                sleep(interval);
            } catch (InterruptedException e) {
            }

            // running is checked again because cancel may come during the sleep.
            if (running) {
                if (Manager.isAwaitingLanguage(parent)) {
                    if (Manager.getLanguageIndex(parent) != Manager.getOptionsList(parent).getSelectedIndex()) {
                        Manager.triggerLanguageLoad(parent);
                    }
                }

                if (Manager.getProgressState(parent) > 0) {
                    if (!parent.operationFailed) {
                        // The time line sits at index 2, appended when the form holds only message
                        // and gauge.
                        if (Manager.getProgressState(parent) > 1) {
                            Manager.consumeProgress(parent, parent.bytesTransferred);
                            if (Manager.getCurrentForm(parent).size() == 2) {
                                Manager.getCurrentForm(parent).append((new StringBuffer()).append(parent.strings[102]).append(formatRemaining(Manager.getProgressTotal(parent), parent.bytesTransferred)).append("\n").toString());
                            } else {
                                Manager.getCurrentForm(parent).set(2, new StringItem(null, (new StringBuffer()).append(parent.strings[102]).append(formatRemaining(Manager.getProgressTotal(parent), parent.bytesTransferred)).append("\n").toString()));
                            }
                        }

                        if (Manager.getProgressState(parent) < 3) {
                            // bytesTransferred covers a 3 s interval, so /3 gives bytes per
                            // second, shown as kilobytes with one truncated decimal: 4608 bytes
                            // give 1536 per second, printed "1,5".
                            int kilobytes = parent.bytesTransferred / 3 / 1024;
                            int tenths = (parent.bytesTransferred / 3 - kilobytes * 1024) * 10 / 1024;
                            // The speed line sits at index 1 + state: 2 for state 1, 3 for state
                            // 2, after the time line.
                            if (Manager.getCurrentForm(parent).size() == 1 + Manager.getProgressState(parent)) {
                                Manager.getCurrentForm(parent).append((new StringBuffer()).append(parent.strings[103]).append(" ").append(kilobytes).append(",").append(tenths).append(" ").append(parent.strings[71]).toString());
                            } else {
                                Manager.getCurrentForm(parent).set(1 + Manager.getProgressState(parent), new StringItem(null, (new StringBuffer()).append(parent.strings[103]).append(" ").append(kilobytes).append(",").append(tenths).append(" ").append(parent.strings[71]).toString()));
                            }
                        }

                        parent.bytesTransferred = 0;
                    }
                }

                if (parent.gaugeAnimating) {
                    // Wraps at 20, the maximum showDiscovery gives its gauge.
                    if (parent.progressGauge.getValue() == 20) {
                        parent.progressGauge.setValue(0);
                    } else {
                        parent.progressGauge.setValue(parent.progressGauge.getValue() + 1);
                    }
                }
            }
        }
    }
}
