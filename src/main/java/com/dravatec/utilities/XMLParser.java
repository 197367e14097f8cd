package com.dravatec.utilities;

import android.content.res.Resources;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import oauth.signpost.OAuthConsumer;

/**
 * Reads XML documents from the bundled raw resources and from the sync server, and reads element
 * values out of them. Documents are parsed without namespaces, so elements go by their plain tag
 * names.
 */
public class XMLParser {

    /**
     * Parses a raw resource, e.g. R.raw.countries. The resources ship with the app, so a resource
     * that cannot be read or parsed throws RuntimeException.
     */
    public Document getXmlDocFromResources(Resources r, int rawResId) {
        InputStream in = r.openRawResource(rawResId);
        try {
            return parse(in);
        } catch (Exception e) {
            throw new RuntimeException("Cannot parse raw XML resource " + rawResId, e);
        } finally {
            try {
                in.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Fetches the URL with an HTTP GET and parses the response body, whatever the HTTP status, so
     * the server's own error document reaches the caller. The request is signed by the consumer
     * when it is not null. Returns null when the request fails or the body is empty or not XML.
     * The request goes through the same client as SyncActivity's POSTs (AndroidHttpClient, on
     * Apache httpclient 4.5), which also makes https work next to the platform's own
     * org.apache.http classes.
     */
    public Document getXmlDocFromUrlSigned(String url, OAuthConsumer consumer) {
        AndroidHttpClient client = AndroidHttpClient.newInstance("DravaTec.Android");
        try {
            HttpGet get = new HttpGet(url);
            if (consumer != null) {
                consumer.sign(get);
            }
            HttpResponse response = client.execute(get);
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                return null;
            }
            InputStream in = entity.getContent();
            try {
                return parse(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // The query is left out: the admin login sends its passcode there.
            Log.e("DravaTec.XMLParser", "GET " + url.split("\\?")[0] + " failed", e);
            return null;
        } finally {
            // The body has been read in full above, so the connection can go.
            client.close();
        }
    }

    /**
     * Text of the first element named tagName below item, or null when there is none. An empty
     * element gives "".
     */
    public String getValue(Element item, String tagName) {
        NodeList nodes = item.getElementsByTagName(tagName);
        if (nodes.getLength() == 0) {
            return null;
        }
        return nodes.item(0).getTextContent();
    }

    private Document parse(InputStream in) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    }
}
