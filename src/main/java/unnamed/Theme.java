package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The central place of common constants.
 */
public final class Theme {
    private Theme() {}

    /**
     * Colours are 0x00RRGGBB values, as Graphics.setColor takes them. These fields are not final
     * and can change at run time.
     */
    public static int
            colorHeader = 0x00004088,
            colorText = 0x00CEE4FB,
            colorWhite = 0x00FFFFFF,
            colorMuted = 0x00A9D4EB,
            colorBackground = 0x00004088,
            colorHighlight = 0x00FED55A,
            colorBorder = 0x00165697,
            colorPanel = 0x00004088,
            colorLabel = 0x00FFFFFF,
            colorSelected = 0x00FFFFFF,
            colorAlert = 0x00688AB2,
            colorButton = 0x00B1CEE1,
            colorButtonText = 0x00B1CEE1,
            colorFrame = 0x00004088,
            colorIcon = 0x00FFFFFF,
            colorDivider = 0x00C9E5F3,
            colorShadow = 0x0090CBE9,
            colorLink = 0x00165697,
            colorDisabled = 0x006C6C6C,
            colorTitle = 0x00FFFFFF,
            colorHint = 0x00999999,
            colorBlue = 0x000000FF,
            colorSubtle = 0x00B1CEE1,
            colorDim = 0x00999999,
            colorMid = 0x00B1CEE1;

    /** Default Font */
    public static final Font
            defaultFont = Font.getFont(
            Font.FACE_SYSTEM,
            Font.STYLE_PLAIN,
            Font.SIZE_MEDIUM);

    /** Key codes for the basic menu */
    public static int
        leftSoftKey = -6,
        middleSoftKey = 0,
        rightSoftKey = -7,
        keyCodeC = 0,
        keyCodeD = 0;

    /** E-mails the inbox lists at once; MainCanvas sets it from the screen height. */
    public static int emailListSize = 15;

    /** Server url */
    public static String
        serverUrl = "http://www.server.example:80/mobile2/do.php";

    /**
     * 10240 = 10 * 1024.
     */
    public static int bufferSize = 10240;
    /**
     * GroupEditForm copies these labels when it is built and compares commands by text. OK and
     * Cancel must differ, and later changes only reach new forms.
     */
    public static String
            okLabel = "OK",
            cancelLabel = "Cancel",
            yesLabel = "Yes",
            noLabel = "No";

    /** Text rows of the message editors; MainCanvas sets it from the screen height. */
    public static int
        editorRows = 2;
}
