// Part of the stand-in for the Vuforia AR engine (not the real SDK): it only lets the project run.
package com.vuforia;

import android.content.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/** The image targets read from a dataset XML file (the .dat beside it is not read). */
public class DataSet {
    /** The app's files directory; any other storage type means an absolute path. */
    private static final int STORAGE_APP = 0;

    private final List<ImageTarget> targets = new ArrayList<>();

    DataSet() {
    }

    /** Reads &lt;QCARConfig&gt;&lt;Tracking&gt;&lt;ImageTarget name size="w h"/&gt;; false if missing or unparsable. */
    public synchronized boolean load(String path, int storageType) {
        File file;
        if (storageType == STORAGE_APP) {
            Context context = Vuforia.getContext();
            if (context == null) {
                return false;
            }
            file = new File(context.getFilesDir(), path);
        } else {
            file = new File(path);
        }
        if (!file.isFile()) {
            return false;
        }
        List<ImageTarget> read = new ArrayList<>();
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            Document doc = builder.parse(file);
            Element root = doc.getDocumentElement();
            NodeList tracking = root.getElementsByTagName("Tracking");
            if (!"QCARConfig".equals(root.getTagName()) || tracking.getLength() == 0) {
                return false;
            }
            NodeList nodes = ((Element) tracking.item(0)).getElementsByTagName("ImageTarget");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                String[] size = e.getAttribute("size").trim().split("\\s+");
                if (e.getAttribute("name").isEmpty() || size.length != 2) {
                    return false;
                }
                read.add(new ImageTarget(e.getAttribute("name"),
                        new Vec3F(Float.parseFloat(size[0]), Float.parseFloat(size[1]), 0)));
            }
        } catch (Exception e) {
            return false;
        }
        targets.clear();
        targets.addAll(read);
        return true;
    }
}
