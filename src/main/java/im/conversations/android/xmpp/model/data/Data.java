package im.conversations.android.xmpp.model.data;

import eu.pelnemex.conversations.xml.Element;

/** A data form (XEP-0004), such as a server's registration form with its captcha (XEP-0158). */
public class Data extends Element {

    public static final String NAMESPACE = "jabber:x:data";

    /** A copy of the form {@code x} that the server sent, to be filled in and submitted. */
    public Data(Element x) {
        super("x", NAMESPACE);
        setAttribute("type", "submit");
        for (Element field : x.getChildren()) {
            if (!"field".equals(field.getName())) continue;
            final Element copy = addChild("field", null).setAttribute("var", field.getAttribute("var"));
            if (field.findChildContent("value") != null) copy.addChild("value", null).setContent(field.findChildContent("value"));
        }
    }

    /** Sets the field's value, adding the field where the form has none of that name. */
    public void put(String var, String value) {
        Element field = null;
        for (Element child : getChildren()) if (var.equals(child.getAttribute("var"))) field = child;
        if (field == null) field = addChild("field", null).setAttribute("var", var);
        field.getChildren().clear();
        field.addChild("value", null).setContent(value);
    }
}
