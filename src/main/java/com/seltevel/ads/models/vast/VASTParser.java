package com.seltevel.ads.models.vast;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.Map;

/**
 * Reads a VAST 3 InLine ad. The creative id is the Ad's id, the click link the ClickThrough (or
 * CompanionClickThrough), the image files the StaticResources, the videos the MediaFiles, each
 * with its size in a label attribute, and the event links the Tracking elements. Extensions of
 * type campaign_id, bundle_id, layout_keyword, alternative_click and playable give the rest.
 */
public class VASTParser
{
    public static VASTModel Parse(Document document)
    {
        VASTModel model = new VASTModel();
        Element inline = (Element) document.getElementsByTagName("InLine").item(0);
        if (inline == null)
            return model;

        model.filled = true;
        model.creative_id = Integer.parseInt(((Element) inline.getParentNode()).getAttribute("id").trim());
        model.click_through = getText(inline, "ClickThrough");
        if (model.click_through == null)
            model.click_through = getText(inline, "CompanionClickThrough");
        collect(inline, "StaticResource", "label", model.image_links);
        collect(inline, "MediaFile", "label", model.video_links);
        collect(inline, "Tracking", "event", model.event_links);

        NodeList extensions = inline.getElementsByTagName("Extension");
        for (int i = 0; i < extensions.getLength(); i++)
        {
            Element extension = (Element) extensions.item(i);
            String value = extension.getTextContent().trim();
            switch (extension.getAttribute("type"))
            {
                case "campaign_id": model.campaign_id = Integer.parseInt(value); break;
                case "bundle_id": model.bundle_id = value; break;
                case "layout_keyword": model.layout_keyword = value; break;
                case "alternative_click": model.alternative_click_through = value; break;
                case "playable": model.playable_link = value; break;
            }
        }
        return model;
    }

    private static String getText(Element parent, String tag)
    {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    private static void collect(Element parent, String tag, String key_attribute, Map<String, String> into)
    {
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Element element = (Element) nodes.item(i);
            into.put(element.getAttribute(key_attribute), element.getTextContent().trim());
        }
    }
}
