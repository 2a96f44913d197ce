package eu.pelnemex.conversations.xml;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An XML element of a stanza: name, attributes (the namespace as {@code xmlns}), children, text. */
public class Element {

    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<Element> children = new ArrayList<>();
    private String content;

    public Element(String name) {
        this.name = name;
    }

    public Element(String name, String namespace) {
        this(name);
        if (namespace != null) setAttribute("xmlns", namespace);
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return attributes.get("xmlns");
    }

    public Element setAttribute(String key, String value) {
        if (value == null) attributes.remove(key); else attributes.put(key, value);
        return this;
    }

    public String getAttribute(String key) {
        return attributes.get(key);
    }

    public Element addChild(Element child) {
        children.add(child);
        return child;
    }

    public Element addChild(String name, String namespace) {
        return addChild(new Element(name, namespace));
    }

    public List<Element> getChildren() {
        return children;
    }

    public Element findChild(String name) {
        return findChild(name, null);
    }

    public Element findChild(String name, String namespace) {
        for (Element child : children) {
            if (child.name.equals(name) && (namespace == null || namespace.equals(child.getNamespace()))) return child;
        }
        return null;
    }

    public boolean hasChild(String name, String namespace) {
        return findChild(name, namespace) != null;
    }

    public String findChildContent(String name) {
        final Element child = findChild(name);
        return child == null ? null : child.getContent();
    }

    public String getContent() {
        return content;
    }

    public Element setContent(String content) {
        this.content = content;
        return this;
    }

    public static String escape(String text) {
        final StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder out = new StringBuilder("<").append(name);
        for (Map.Entry<String, String> a : attributes.entrySet()) {
            out.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
        }
        if (children.isEmpty() && content == null) return out.append("/>").toString();
        out.append('>');
        if (content != null) out.append(escape(content));
        for (Element child : children) out.append(child);
        return out.append("</").append(name).append('>').toString();
    }
}
