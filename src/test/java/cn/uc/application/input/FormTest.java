/*
 * Drives form pages through the browser as a user would, with focus keys, editors, list screens
 * and FIRE, and then checks what FormServer recorded. Each test registers its page with open, acts
 * on it and compares the method, URI, content type or body. The last test checks scrolling instead
 * of a request. FIELDS and fillAndSend come from FormSteps.
 */
package cn.uc.application.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cn.uc.html.Document;

/** Forms on pages from WebClient's start: fields filled as a user does, then sent to the test's server. */
public class FormTest extends FormSteps {
    @Test
    public void filledFormIsSentByGetAndByPost() throws Exception {
        // With GET the fields go into the query: the space in "ann lee" becomes "+" and "&"
        // becomes "%26". The second radio is chosen, so size=l, and list index 1 gives color=g.
        Document page = open("/get.html", "<html><body><form action=/send method=get>" + FIELDS + "</form></body></html>");
        fillAndSend(page);
        assertEquals("GET", web.method);
        assertEquals("/send?user=ann+lee&pw=s3cret%26&news=yes&size=l&color=g&note=line&go=Send", web.uri);
        // The same fields sent by POST arrive as the request body, with the urlencoded content
        // type, instead of in the query.
        page = open("/post.html", "<html><body><form action=/send method=post>" + FIELDS + "</form></body></html>");
        fillAndSend(page);
        assertEquals("POST", web.method);
        assertEquals("application/x-www-form-urlencoded", web.contentType);
        assertEquals("user=ann+lee&pw=s3cret%26&news=yes&size=l&color=g&note=line&go=Send", web.body());
    }

    @Test
    public void onlyTheSentFormsOwnFieldsGoInTheQueryInTheFormsCharset() throws Exception {
        Document page = open("/two.html", "<html><body>"
                + "<form action=/one method=get><input type=hidden name=a value=1><input type=submit value=A></form>"
                + "<form action=/two?x=1 method=get charset=ISO-8859-1><input type=hidden name=b value=\"\u00e9 &amp;\">"
                + "<input type=submit value=B></form></body></html>");
        // The second submit button (type 13) belongs to the second form, so only that form's
        // hidden field b goes out.
        focus(page, 13, 2);
        key(Canvas.FIRE);
        assertEquals("Answer", waitPage(page).getText());
        // The action's own "x=1" is kept and b follows after "&". In the form's ISO-8859-1
        // charset, "é" is the single byte %E9, and the decoded "&amp;" is sent as %26.
        assertEquals("/two?x=1&b=%E9+%26", web.uri);
    }

    @Test
    public void photoFromTheCameraIsPostedAsAFilePartOfAMultipartForm() throws Exception {
        // The camera must offer png snapshots, which the expected file name and the image/png part
        // rely on.
        System.setProperty("video.snapshot.encodings", "encoding=png");
        Document page = open("/photo.html", "<html><body><form action=/up method=post enctype=multipart/form-data>"
                + "<input type=text name=t value=v><input type=file name=pic extend=cameramodel>"
                + "<input type=submit value=Up></form></body></html>");
        focus(page, 6, 1);
        key(Canvas.FIRE);
        Displayable camera = screen(cn.uc.application.app.CameraCanvas.class);
        // Presses '5' on the camera canvas through its keyPressed, by reflection, until a Form
        // preview shows. It tries up to 50 times, about 100 ms apart.
        for (int i = 0; i < 50 && !(ctx.display.getCurrent() instanceof javax.microedition.lcdui.Form); i++) {
            Method press = lib.Canvas.class.getDeclaredMethod("keyPressed", int.class);
            press.setAccessible(true);
            press.invoke(camera, Integer.valueOf('5'));
            Thread.sleep(100);
        }
        Displayable preview = screen(javax.microedition.lcdui.Form.class);
        run(preview, command(preview, "OK"));
        screen(AppContext.class);
        assertEquals("photo://UC_Photo_0.png", new String(page.getInputValue(), "UTF-8"));
        byte[] photo = (byte[]) page.photos.elementAt(0);
        focus(page, 13, 1);
        key(Canvas.FIRE);
        assertEquals("Answer", waitPage(page).getText());
        assertEquals("multipart/form-data; boundary=FlPm4LpSXsE", web.contentType);
        String body = web.body();
        String head = "--FlPm4LpSXsE\r\nContent-Disposition: form-data; name=\"t\"\r\n\r\nv\r\n"
                + "--FlPm4LpSXsE\r\nContent-Disposition: form-data; name=\"pic\"; filename=\"UC_Photo_0.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n";
        // Each part ends with CRLF before the next boundary, and the closing boundary ends with
        // "--". The photo bytes are compared as ISO-8859-1 chars.
        assertEquals(head + new String(photo, "ISO-8859-1") + "\r\n--FlPm4LpSXsE--\r\n", body);
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(photo, 0, photo.length);
        // The posted bytes decode as an image as wide as the camera canvas.
        assertEquals("a blank picture of the camera screen", camera.getWidth(), image.getWidth());
    }

    @Test
    public void focusMovedOntoAButtonBelowTheScreenScrollsItIntoView() throws Exception {
        // Twelve paragraphs push the form below the first screen.
        StringBuffer html = new StringBuffer("<html><body>");
        for (int i = 0; i < 12; i++) {
            html.append("<p>line ").append(i).append("</p>");
        }
        Document page = open("/low.html", html.append("<form action=/x><input type=submit value=Go1>"
                + "<input type=submit value=Go2><input type=reset value=Clear></form></body></html>").toString());
        byte[] button = focus(page, 13, 1);
        int[] at = new int[2];
        // offsetOf writes the button's page x and y into at.
        page.offsetOf(page.focusNode, button, at);
        // The button's span, from at[1] to at[1] plus getLow20(button, 5), must lie between viewY
        // and viewY + viewHeight.
        assertTrue(at[1] >= page.viewY && at[1] + cn.uc.html.LayoutNode.getLow20(button, 5) <= page.viewY + page.viewHeight);
    }
}
