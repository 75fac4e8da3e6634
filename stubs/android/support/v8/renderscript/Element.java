// Stand-in for the support RenderScript Element (see RenderScript.java): only the 8-bit RGBA
// element the blur uses.
package android.support.v8.renderscript;

public class Element {

    private Element() {
    }

    public static Element U8_4(RenderScript rs) {
        rs.validate();
        return new Element();
    }
}
