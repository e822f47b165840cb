/*
 * Holds one table of interface texts for each supported language and picks a table either from a
 * locale string or from a menu index. indexForLocale turns the phone's locale into an index, and
 * stringsFor turns an index into its table. The four tables share one layout: the same position
 * holds the same message in every language, so one index names the same text in all four. Both
 * methods are static and keep no state beyond the four constant arrays.
 */
package unnamed;

/**
 * The texts of Manager.strings, 109 for each language, in the order of the language menu: 0
 * English, 1 Czech, 2 Slovak, 3 Russian.
 */
public final class Languages {
    /**
     * Position i here is the message at position i in every other table, so a new text must go in
     * at the same place in all four arrays. This table is also what stringsFor returns for index 0
     * and for any index it does not know. Entries ending in a colon, such as "Time left:", are
     * labels that have a value put after them; the tests expect "Time left: 00:12" and similar
     * lines.
     */
    private static final String[] english = {
        "OK", "Back", "Details", "Exit", "Stop", "New folder", "Delete", "Yes", "No", "Mark",
        "Mark all", "Rename", "Copy", "Yes to all", "Cancel", "Move", "Disconnect", "Settings",
        "About", "This phone has no Bluetooth API (JSR-82).",
        "This phone has no file API (JSR-75).", "Author:", "E-mail:", "Web:", "Version:",
        "File Manager", "Phone", "Bluetooth", "Search for devices", "Language", "View",
        "Connection", "Unmark all", "Go up with", "\"..\" entry", "Back command", "Both",
        "Keep connection", "Packet size", "No devices found",
        "No device offering file transfer was found. Turn Bluetooth on there, make the device visible and search again.",
        "Please wait", "Copying files...", "Copying folder...", "The transfer was interrupted.",
        "Moving files...", "Moving folder...", "Cannot read", "Reading folder...",
        "Deleting files...", "Deleting...", "Cannot write", "Already exists. Overwrite?", "Confirm",
        "Delete this file?", "Delete the marked files?", "Delete this folder and all it holds?",
        "Name", "Type:", "Folder", "File", "Size:", "Search", "Searching for devices...", "Devices",
        "Message", "Enter a name.", "A name must not contain:", "This name is already used here.",
        "Source and target are the same folder.", "Cannot create the folder.", "kB/s",
        "Cannot delete", "Cannot delete the folder", "Not enough space for",
        "The device refused the connection.", "Cannot connect to the device.",
        "The connection was lost.", "Cannot open the last folder again.",
        "Bluetooth is not available.", "Cannot read the folder.", "Cannot rename the folder.",
        "Cannot rename the file.", "Exit the application?", "Stopping...",
        "A folder cannot be copied into itself.", "Save", "Saved devices", "Connect",
        "Delete this device?", "A device with this name is already saved.",
        "Source and target are the same:", "Modified:", "Search again", "Time", "Paste",
        "Sizes in units", "Menu", "A folder with this name exists. Copy into it?", "Refresh",
        "No to all", "Save device", "Time left:", "Speed:", "B kB MB GB", "Error in icons.ini",
        "Cannot load", "Copy to", "Move to"
    };

    /**
     * Index 1, returned by stringsFor for 1 and picked by indexForLocale for locales starting with
     * "cs". OK, E-mail:, Web: and kB/s stay as in English.
     */
    private static final String[] czech = {
        "OK", "Zpět", "Podrobnosti", "Konec", "Zastavit", "Nová složka", "Smazat", "Ano", "Ne",
        "Označit", "Označit vše", "Přejmenovat", "Kopírovat", "Ano pro vše", "Zrušit", "Přesunout",
        "Odpojit", "Nastavení", "O aplikaci", "Tento telefon nemá Bluetooth API (JSR-82).",
        "Tento telefon nemá API pro soubory (JSR-75).", "Autor:", "E-mail:", "Web:", "Verze:",
        "Správce souborů", "Telefon", "Bluetooth", "Hledat zařízení", "Jazyk", "Zobrazení",
        "Připojení", "Odznačit vše", "Nahoru pomocí", "Položka \"..\"", "Příkaz Zpět", "Obojí",
        "Udržovat spojení", "Velikost paketu", "Nenalezena žádná zařízení",
        "Nebylo nalezeno žádné zařízení nabízející přenos souborů. Zapněte na něm Bluetooth, zviditelněte zařízení a hledejte znovu.",
        "Čekejte prosím", "Kopíruji soubory...", "Kopíruji složku...", "Přenos byl přerušen.",
        "Přesouvám soubory...", "Přesouvám složku...", "Nelze číst", "Načítám složku...",
        "Mažu soubory...", "Mažu...", "Nelze zapsat", "Již existuje. Přepsat?", "Potvrzení",
        "Smazat tento soubor?", "Smazat označené soubory?",
        "Smazat tuto složku a vše, co obsahuje?", "Název", "Typ:", "Složka", "Soubor", "Velikost:",
        "Hledání", "Hledám zařízení...", "Zařízení", "Zpráva", "Zadejte název.",
        "Název nesmí obsahovat:", "Tento název je zde již použit.",
        "Zdroj a cíl jsou stejná složka.", "Složku nelze vytvořit.", "kB/s", "Nelze smazat",
        "Nelze smazat složku", "Nedostatek místa pro", "Zařízení odmítlo připojení.",
        "Nelze se připojit k zařízení.", "Spojení bylo ztraceno.",
        "Poslední složku nelze znovu otevřít.", "Bluetooth není k dispozici.",
        "Složku nelze načíst.", "Složku nelze přejmenovat.", "Soubor nelze přejmenovat.",
        "Ukončit aplikaci?", "Zastavuji...", "Složku nelze kopírovat do sebe samé.", "Uložit",
        "Uložená zařízení", "Připojit", "Smazat toto zařízení?",
        "Zařízení s tímto názvem je již uloženo.", "Zdroj a cíl jsou stejné:", "Změněno:",
        "Hledat znovu", "Čas", "Vložit", "Velikosti v jednotkách", "Menu",
        "Složka s tímto názvem existuje. Kopírovat do ní?", "Obnovit", "Ne pro vše",
        "Uložit zařízení", "Zbývá:", "Rychlost:", "B kB MB GB", "Chyba v icons.ini", "Nelze načíst",
        "Kopírovat do", "Přesunout do"
    };

    /**
     * Index 2, picked for locales starting with "sk". It follows the English table entry for
     * entry.
     */
    private static final String[] slovak = {
        "OK", "Späť", "Podrobnosti", "Koniec", "Zastaviť", "Nový priečinok", "Zmazať", "Áno", "Nie",
        "Označiť", "Označiť všetko", "Premenovať", "Kopírovať", "Áno pre všetky", "Zrušiť",
        "Presunúť", "Odpojiť", "Nastavenia", "O aplikácii",
        "Tento telefón nemá Bluetooth API (JSR-82).", "Tento telefón nemá API pre súbory (JSR-75).",
        "Autor:", "E-mail:", "Web:", "Verzia:", "Správca súborov", "Telefón", "Bluetooth",
        "Hľadať zariadenia", "Jazyk", "Zobrazenie", "Pripojenie", "Odznačiť všetko",
        "Nahor pomocou", "Položka \"..\"", "Príkaz Späť", "Oboje", "Udržiavať spojenie",
        "Veľkosť paketu", "Nenašli sa žiadne zariadenia",
        "Nenašlo sa žiadne zariadenie ponúkajúce prenos súborov. Zapnite na ňom Bluetooth, zviditeľnite zariadenie a hľadajte znova.",
        "Čakajte prosím", "Kopírujem súbory...", "Kopírujem priečinok...", "Prenos bol prerušený.",
        "Presúvam súbory...", "Presúvam priečinok...", "Nedá sa čítať", "Načítavam priečinok...",
        "Mažem súbory...", "Mažem...", "Nedá sa zapísať", "Už existuje. Prepísať?", "Potvrdenie",
        "Zmazať tento súbor?", "Zmazať označené súbory?",
        "Zmazať tento priečinok a všetko, čo obsahuje?", "Názov", "Typ:", "Priečinok", "Súbor",
        "Veľkosť:", "Hľadanie", "Hľadám zariadenia...", "Zariadenia", "Správa", "Zadajte názov.",
        "Názov nesmie obsahovať:", "Tento názov je tu už použitý.",
        "Zdroj a cieľ sú rovnaký priečinok.", "Priečinok sa nedá vytvoriť.", "kB/s",
        "Nedá sa zmazať", "Nedá sa zmazať priečinok", "Nedostatok miesta pre",
        "Zariadenie odmietlo pripojenie.", "Nedá sa pripojiť k zariadeniu.",
        "Spojenie sa stratilo.", "Posledný priečinok sa nedá znova otvoriť.",
        "Bluetooth nie je k dispozícii.", "Priečinok sa nedá načítať.",
        "Priečinok sa nedá premenovať.", "Súbor sa nedá premenovať.", "Ukončiť aplikáciu?",
        "Zastavujem...", "Priečinok sa nedá kopírovať sám do seba.", "Uložiť", "Uložené zariadenia",
        "Pripojiť", "Zmazať toto zariadenie?", "Zariadenie s týmto názvom je už uložené.",
        "Zdroj a cieľ sú rovnaké:", "Zmenené:", "Hľadať znova", "Čas", "Vložiť",
        "Veľkosti v jednotkách", "Menu", "Priečinok s týmto názvom existuje. Kopírovať doň?",
        "Obnoviť", "Nie pre všetky", "Uložiť zariadenie", "Zostáva:", "Rýchlosť:", "B kB MB GB",
        "Chyba v icons.ini", "Nedá sa načítať", "Kopírovať do", "Presunúť do"
    };

    /**
     * Index 3, picked for locales starting with "ru". Unlike the other three tables, it translates
     * the unit names too ("КБ/с" and the size unit list), so code that shows units must take them
     * from the table rather than assume "kB".
     */
    private static final String[] russian = {
        "OK", "Назад", "Свойства", "Выход", "Стоп", "Новая папка", "Удалить", "Да", "Нет",
        "Отметить", "Отметить все", "Переименовать", "Копировать", "Да для всех", "Отмена",
        "Переместить", "Отключиться", "Настройки", "О программе",
        "В этом телефоне нет Bluetooth API (JSR-82).",
        "В этом телефоне нет API для файлов (JSR-75).", "Автор:", "E-mail:", "Сайт:", "Версия:",
        "Файловый менеджер", "Телефон", "Bluetooth", "Поиск устройств", "Язык", "Вид", "Соединение",
        "Снять все отметки", "Вверх через", "Пункт \"..\"", "Команда Назад", "Оба",
        "Держать соединение", "Размер пакета", "Устройства не найдены",
        "Не найдено ни одного устройства с передачей файлов. Включите на нём Bluetooth, сделайте устройство видимым и повторите поиск.",
        "Подождите", "Копирование файлов...", "Копирование папки...", "Передача прервана.",
        "Перемещение файлов...", "Перемещение папки...", "Не удаётся прочитать", "Чтение папки...",
        "Удаление файлов...", "Удаление...", "Не удаётся записать", "Уже существует. Заменить?",
        "Подтверждение", "Удалить этот файл?", "Удалить отмеченные файлы?",
        "Удалить эту папку со всем содержимым?", "Имя", "Тип:", "Папка", "Файл", "Размер:", "Поиск",
        "Поиск устройств...", "Устройства", "Сообщение", "Введите имя.", "Имя не должно содержать:",
        "Это имя здесь уже занято.", "Источник и цель — одна и та же папка.",
        "Не удаётся создать папку.", "КБ/с", "Не удаётся удалить", "Не удаётся удалить папку",
        "Недостаточно места для", "Устройство отклонило соединение.",
        "Не удаётся подключиться к устройству.", "Соединение потеряно.",
        "Не удаётся снова открыть последнюю папку.", "Bluetooth недоступен.",
        "Не удаётся прочитать папку.", "Не удаётся переименовать папку.",
        "Не удаётся переименовать файл.", "Выйти из программы?", "Остановка...",
        "Папку нельзя скопировать в саму себя.", "Сохранить", "Сохранённые устройства",
        "Подключиться", "Удалить это устройство?", "Устройство с таким именем уже сохранено.",
        "Источник и цель совпадают:", "Изменён:", "Искать снова", "Время", "Вставить",
        "Размеры в единицах", "Меню", "Папка с таким именем существует. Копировать в неё?",
        "Обновить", "Нет для всех", "Сохранить устройство", "Осталось:", "Скорость:", "Б КБ МБ ГБ",
        "Ошибка в icons.ini", "Не удаётся загрузить", "Копировать в", "Переместить в"
    };

    /**
     * Maps a locale such as "cs-CZ", "sk" or "ru_RU" to its language; anything else, or none, is
     * English.
     */
    public static int indexForLocale(String locale) {
        // A null locale skips every check and ends on English, so a phone that reports no locale
        // still gets a full table.
        if (locale != null) {
            // Lowercasing lets "CS-CZ" and "cs-CZ" match alike. Only the leading letters are
            // tested, so whatever follows them does not matter; for example "ru_RU" gives 3.
            String language = locale.toLowerCase();
            if (language.startsWith("cs")) {
                return 1;
            } else if (language.startsWith("sk")) {
                return 2;
            } else if (language.startsWith("ru")) {
                return 3;
            }
        }

        // Any other language, for example "de-DE" or an empty string, falls through to 0, the
        // English index.
        return 0;
    }

    /**
     * Returns the static array itself rather than a copy, so every caller shares one table, and an
     * element written by one caller would show in every later lookup. indexForLocale's results 0
     * to 3 map one to one onto the cases below.
     */
    public static String[] stringsFor(int index) {
        switch (index) {
            case 1:
                return czech;
            case 2:
                return slovak;
            case 3:
                return russian;
            // Any index outside 1 to 3, negative ones included, gives English, so an out-of-range
            // index still yields a full table instead of an exception.
            default:
                return english;
        }
    }
}
