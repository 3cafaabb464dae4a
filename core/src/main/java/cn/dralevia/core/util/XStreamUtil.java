package cn.dralevia.core.util;

import com.thoughtworks.xstream.XStream;

public class XStreamUtil {

    /**
     * An XStream whose security allows the project's own types (cn.dralevia and below) besides
     * XStream's default ones.
     */
    public static XStream createXStream() {
        XStream xStream = new XStream();
        xStream.allowTypesByWildcard(new String[]{"cn.dralevia.**"});
        return xStream;
    }
}
