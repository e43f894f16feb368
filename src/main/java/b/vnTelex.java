/*
 * MIDlet that turns Telex-style Vietnamese typed into a text box into accented characters. The
 * constructor builds the box with five commands. commandAction converts the text, clears it, fills
 * the box with a character chart or shows help. Telex reads the input through NextChar, handles
 * backslash escapes and combines each tag letter with the previous output character using tables
 * that cinitclone fills.
 */
package b;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Alert;
import lib.AlertType;
import lib.Display;
import lib.MIDlet;
import lib.TextBox;

public class vnTelex
    extends MIDlet
    implements CommandListener {

    private Display display;
    private Command
        convCommand = new Command("->chữ Việt", Command.ITEM, 1),
        exitCommand = new Command("Exit", Command.EXIT, 2),
        clearCommand = new Command("Xóa trống", Command.ITEM, 3),
        asciiCommand = new Command("Điền mã ASCII (32..255)", Command.ITEM, 4), aboutCommand = new Command("About ...", Command.SCREEN, 5);

    private TextBox sInput;
    /**
     * The box capacity, 8192 characters, also appears in the title. For example, a 12-character
     * result shows "(12/8192)".
     */
    static final int sSize = 8*1024;
    static{Static.regClass(0); vnTelex.cinitclone();}    

    private static final String titleInput = "Chu\u1ed7i Telex",
        titleHelp = "Gi\u1edbi thi\u1ec7u ch\u01b0\u01a1ng tr\u00ecnh",
        shortHelp =
        "vnTelex V1.05 by telexdev@mail.example\n\n"
        + " C\u00e1ch g\u00f5 TELEX: \n\n"
        + " Aa=Â, aa=â, Ee=Ê, ee=ê, Oo=Ô, oo=ô; \n\n"
        + " Aw=Ă, aw=ă; \n\n"
        + " Dd=Đ, dd=đ, Ow=Ơ, ow=ơ, UW=W=Ư, uw=w=ư; \n\n"
        + " s=sắc, f=huyền, r=hỏi, x=ngã, j=nặng. \n\n"
        + " * Gõ mã ASCII: \\D hoặc \\xH,  D = hệ 10, H = hệ 16. Như \\9 -> TAB. \n\n" + " * Gõ \\ trước ký tự cần giữ,  như \\W -> W, \\\\ -> \\. \n\n";

    public vnTelex() {
        display = Display.getDisplay(this);

        sInput = new TextBox(titleInput, "", sSize, TextField.ANY);
        sInput.addCommand(convCommand);
        sInput.addCommand(exitCommand);
        sInput.addCommand(clearCommand);
        sInput.addCommand(asciiCommand);
        sInput.addCommand(aboutCommand);
        sInput.setCommandListener(this);
    }

    public void startApp() {
        display.setCurrent(sInput);
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}

    public void commandAction(Command c, Displayable s) {
        if (c == exitCommand) {
            destroyApp(false);
            notifyDestroyed();
        }
        else if (c == convCommand) {
            sInput.setString(Telex(sInput.getString().trim()));
            sInput.setTitle(titleInput + " (" + sInput.getString().length() + "/" + sSize + ")");
        }
        else if (c == asciiCommand) {
            sInput.setString(ListAscii());
            sInput.setTitle(titleInput + " (" + sInput.getString().length() + "/" + sSize + ")");
        }
        else if (c == clearCommand) {
            sInput.setString("");
            sInput.setTitle(titleInput);
        }
        else if (c == aboutCommand) {
            showAbout(display);
        }
    }

    public static void showAbout(Display disp) {
        Alert a = new Alert(titleHelp, shortHelp, null, AlertType.INFO);
        a.setTimeout(Alert.FOREVER);
        disp.setCurrent(a);
    }

    String ListAscii()
    {
        StringBuffer result = new StringBuffer();
        int i = 32;
        // Each code from 32 to 255 adds ", HH:c", so 65 gives ", 41:A". substring(2) drops the
        // first ", ", leaving 224 six-character entries minus 2, or 1342 characters.
        for (; i < 256; i++)
        {
            String maHex = Integer.toHexString(i);
            if (maHex.length() < 2)
                maHex = "0" + maHex;
            result.append(", " + maHex.toUpperCase() + ":").append((char) i);
        }
        return result.toString().substring(2);
    }



    boolean isDigit(char ch)
    {
        return (ch >= '0' && ch <= '9');
    }

    boolean isHexDigit(char ch)
    {
        return (isDigit(ch) || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F'));
    }

    private String Source;

    /**
     * Consumes Source from the front and returns 0 once it is empty, so Telex treats a NUL
     * character in the input as the end.
     */
    private char NextChar()
    {
        char ch = 0;
        if (Source.length() > 0)
        {
            ch = Source.charAt(0);
            Source = Source.substring(1);
        }
        return ch;
    }

    String Telex(String strTelex) {
        StringBuffer strResult = new StringBuffer();
        Source = strTelex;
        strResult.setLength(0);
        char ch, last;
        last = 0;
        while ((ch = NextChar()) != 0)
        {
            if (ch == '\\')
            {
                switch (ch = NextChar())
                {
                case '0': case '1': case '2': case '3': case '4':
                case '5': case '6': case '7': case '8': case '9':
                    // All following digits are taken and the result is cast to char. So "\65"
                    // gives A, and "\65601" wraps to 65601 - 65536 = 65, also A.
                    int maDec = ch - '0';
                    while (Source.length() > 0 && isDigit(Source.charAt(0)))
                        maDec = maDec * 10 + NextChar() - '0';

                    strResult.append((char) maDec);
                    break;
                case 'X':
                case 'x':
                    String maHex = "";
                    while (Source.length() > 0 && isHexDigit(Source.charAt(0)))
                        maHex += NextChar();
                    if (maHex.length() > 0)
                    {
                        // Only the last four hex digits count, so "\x12345" parses 2345 in base
                        // 16.
                        int maAscii = Integer.parseInt(maHex.substring(Math.max(0, maHex.length() - 4)), 16);
                        strResult.append((char) maAscii);
                        break;
                    }
                    // no hex digits follow: the x itself is kept
                default:
                    // Any other escaped character is kept as it is. A backslash at the very end of
                    // the input is kept itself. Clearing last afterwards stops a tag letter from
                    // combining with the escaped character.
                    strResult.append(ch != 0 ? ch : '\\');
                    break;
                }
                last = 0;
            }
            else
            {
                // Tags A, D, E, O and W are 0 to 4. The tone letters S, F, R, X and J are 5 to 9,
                // and all of them look up the previous character in vnBase[5].
                int i = vnTag.indexOf(Character.toUpperCase(ch));
                if (last!=0 && i >= 0)
                {
                    // last is always the final character of strResult, since each append or
                    // replacement sets it, so that position can be overwritten.
                    int lastIndex = strResult.length() - 1;
                    int j = vnBase[i > 4 ? 5 : i].indexOf(last);
                    // For "aa", the second a finds last at position 1 of vnBase[0] and replaces it
                    // with vnDau[0].charAt(1). That result becomes last, so a tone letter can
                    // modify it again if it appears in vnBase[5]. A tag letter that combines with
                    // nothing is appended as typed.
                    if (j >= 0)
                        strResult.setCharAt(lastIndex, last = vnDau[i].charAt(j));
                    else
                        strResult.append(last = CheckU(ch));
                }
                else
                    strResult.append(last = CheckU(ch));
            }
        }
        return strResult.toString();
    }

    /**
     * W and w become the letters shown here, as the help text's W rule gives. Every other
     * character passes through.
     */
    private char CheckU(char c)
    {
        switch (c)
        {
        case 'W':
            return 'Ư';
        case 'w':
            return 'ư';
        }
        return c;
    }

    static final String vnTag = "ADEOWSFRXJ";
    /**
     * vnDau[i] lines up position by position with the vnBase entry used for tag i. Both arrays are
     * null until cinitclone runs.
     */
    static String[] vnBase, vnDau;

    public static void cinitclone(){

    	vnBase = new String[]{"Aa", "Dd", "Ee", "Oo", "AaOoUu",
    			"Aa\u0102\u0103\u00c2\u00e2Ee\u00ca\u00eaIiOo\u00d4\u00f4\u01a0\u01a1Uu\u01af\u01b0Yy"};

    	vnDau = new String[]{
    				"\u00c2\u00e2", "\u0110\u0111", "\u00ca\u00ea", "\u00d4\u00f4",
    				"\u0102\u0103\u01a0\u01a1\u01af\u01b0",
    				"\u00c1\u00e1\u1eae\u1eaf\u1ea4\u1ea5\u00c9\u00e9\u1ebe\u1ebf\u00cd\u00ed\u00d3\u00f3\u1ed0\u1ed1\u1eda\u1edb\u00da\u00fa\u1ee8\u1ee9\u00dd\u00fd",
    				"\u00c0\u00e0\u1eb0\u1eb1\u1ea6\u1ea7\u00c8\u00e8\u1ec0\u1ec1\u00cc\u00ec\u00d2\u00f2\u1ed2\u1ed3\u1edc\u1edd\u00d9\u00f9\u1eea\u1eeb\u1ef2\u1ef3",
    				"\u1ea2\u1ea3\u1eb2\u1eb3\u1ea8\u1ea9\u1eba\u1ebb\u1ec2\u1ec3\u1ec8\u1ec9\u1ece\u1ecf\u1ed4\u1ed5\u1ede\u1edf\u1ee6\u1ee7\u1eec\u1eed\u1ef6\u1ef7",
    				"\u00c3\u00e3\u1eb4\u1eb5\u1eaa\u1eab\u1ebc\u1ebd\u1ec4\u1ec5\u0128\u0129\u00d5\u00f5\u1ed6\u1ed7\u1ee0\u1ee1\u0168\u0169\u1eee\u1eef\u1ef8\u1ef9",
    				"\u1ea0\u1ea1\u1eb6\u1eb7\u1eac\u1ead\u1eb8\u1eb9\u1ec6\u1ec7\u1eca\u1ecb\u1ecc\u1ecd\u1ed8\u1ed9\u1ee2\u1ee3\u1ee4\u1ee5\u1ef0\u1ef1\u1ef4\u1ef5"
    		};
    }

    /**
     * Until cinitclone runs again, Telex throws on any tag letter that follows another character.
     */
    public static void clears(){
        vnBase = null;
        vnDau = null;
    }
}
