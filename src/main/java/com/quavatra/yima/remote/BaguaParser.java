/*
 * Downloads an HTML page and scrapes it into list entries of title, link and image. fetchBaguaList
 * reads the page and hands the text to parseBaguaList, which walks every div in document order. A
 * list-txt div starts a new entity, and a following pic div fills in that entity's link and image.
 * Extraction uses fixed character offsets into the tag HTML, so it depends on the exact markup the
 * page serves.
 */
package com.quavatra.yima.remote;

import android.text.TextUtils;

import com.quavatra.yima.model.BaguaEntity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class BaguaParser {

    /**
     * Any exception stops the scan, but the entities built so far are still returned. An entity
     * whose pic div never arrives keeps a null link and image.
     */
    private static List<BaguaEntity> parseBaguaList(String content) {
        List<BaguaEntity> result = new ArrayList<BaguaEntity>();
        try {
            org.htmlparser.Parser htmlParser = new org.htmlparser.Parser(
                    content);
            NodeFilter div = new TagNameFilter("div");
            NodeList nodeList = htmlParser.extractAllNodesThatMatch(div);
            if (nodeList == null || nodeList.size() <= 0) {
                return result;
            }
            for (int i = 0; i < nodeList.size(); i++) {
                String divHtml = nodeList.elementAt(i).toHtml();
                if (divHtml.startsWith("<div class=\"list-txt\"")) {
                    BaguaEntity entity = new BaguaEntity();
                    result.add(entity);
                    Parser htmlParsers = new Parser(divHtml);
                    NodeFilter divs = new TagNameFilter("div");
                    htmlParsers.reset();
                    NodeList nodeLists = htmlParsers
                            .extractAllNodesThatMatch(divs);

                    // The filter also matches the list-txt div itself at position 0, so position 1
                    // is its first nested div. substring(5, ...) skips the five characters of the
                    // opening div tag and stops at the first closing tag, so <div>Title</div>
                    // gives Title.
                    if (nodeLists != null && nodeLists.size() > 1) {
                        String tagHtml = nodeLists.elementAt(1).toHtml();
                        entity.title = tagHtml.substring(5, tagHtml.indexOf("</div>"));
                    }

                } else if (divHtml.startsWith("<div class=\"pic\">")) {
                    // A pic div seen before any list-txt div has no entity to attach to and is
                    // skipped.
                    if (result.size() > 0) {
                        BaguaEntity entity = result.get(result.size() - 1);
                        Parser htmlParsers = new Parser(divHtml);
                        NodeFilter linkFilter = new TagNameFilter("a");
                        NodeList nodeLists = htmlParsers
                                .extractAllNodesThatMatch(linkFilter);
                        if (nodeLists != null && nodeLists.size() > 0) {
                            String tagHtml = nodeLists.elementAt(0).toHtml();
                            // Offset 9 skips the text <a href= and its opening quote, and the next
                            // quote ends the link, so <a href="x.html">... yields x.html.
                            tagHtml = tagHtml.substring(9, tagHtml.length());
                            entity.url = tagHtml;
                            entity.url = tagHtml.substring(0, tagHtml.indexOf("\""));
                        }
                        NodeFilter imgfilter = new TagNameFilter("img");
                        // The first extraction consumed the parser's input, so it must be reset
                        // before the same div is searched again for images.
                        htmlParsers.reset();
                        NodeList nodeLists2 = htmlParsers
                                .extractAllNodesThatMatch(imgfilter);
                        if (nodeLists2 != null && nodeLists2.size() > 0) {
                            String tagHtml = nodeLists2.elementAt(0).toHtml();
                            // Offset 10 skips <img src= and its quote, and the end stops two
                            // characters before onload= to drop the closing quote and the space.
                            // So <img src="a.jpg" onload=... yields a.jpg. A tag without onload=
                            // makes substring throw, which ends parsing.
                            tagHtml = tagHtml.substring(10, tagHtml.indexOf("onload=") - 2);
                            entity.contentImg = tagHtml;
                        }
                    }
                }
            }
        } catch (ParserException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds the page address from category and index, so category 2 and index 5 request
     * wap_2/5.html. Returns null when the body is empty or any step throws.
     */
    public static List<BaguaEntity> fetchBaguaList(int category, int index) {
        List<BaguaEntity> result = null;
        try {
            String url = "http://weixin.sogou.com/wapindex/wap/0612/wap_" + category + "/" + index + ".html";
            URL url2 = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) url2
                    .openConnection();
            InputStream is = conn.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is,
                    "utf-8"));
            String line = null;
            StringBuilder builder = new StringBuilder();
            // Lines are joined with no separator, so the markup reaches the parser as one line.
            while ((line = br.readLine()) != null) {
                builder.append(line);
            }
            if (!TextUtils.isEmpty(builder.toString())) {
                result = parseBaguaList(builder.toString());
            }
            is.close();
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
