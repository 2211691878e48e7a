/*
 * Turns a chat message's text and its attachments into the HTML shown in a row's text view, or
 * into an image loaded into a network image view. treatAttachments walks every attachment in
 * order, and each matching type either rewrites or replaces the running newContent string. Later
 * attachments therefore work on what earlier ones produced, and the final string is set on the
 * text view once after the loop. Messages without attachments are shown as formatted text with
 * bracketed link syntax turned into anchors. parseChatAttachments makes a similar pass that
 * touches no views and only returns a string.
 */
package com.bravazo.mod.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravazo.mod.R;
import com.bravazo.mod.network.ImageCacheManager;
import com.bravazo.mod.rest.domain.AttachmentPost;
import com.bravazo.mod.rest.domain.Chat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdapterHelper {

    /**
     * Works from chatItem's own attachments. newContent is the caller's prepared text and is
     * reassigned locally, so the caller's string is left as it was.
     */
    public static void treatAttachments(TextView msgTxt, NetworkImageView msgPhoto, AttachmentPost[] attachments, Chat chatItem, String newContent, Activity context) {
        // Clears a background left on a recycled row, so only the tweet, placeholder post and
        // special-author branches below show the rounded background.
        msgTxt.setBackground(null);
        if (chatItem.getAttachments() != null && chatItem.getAttachments().length > 0) {
            // Defaults to text shown and image hidden; only a photo whose source has an image
            // extension switches them.
            msgTxt.setVisibility(View.VISIBLE);
            msgPhoto.setVisibility(View.GONE);
            for (final AttachmentPost attachment : chatItem.getAttachments()) {

                // Appends a count label, the question and the quoted answer. The setText here is
                // overwritten by the setText after the loop.
                if (attachment.getType().equalsIgnoreCase("faq") && attachment.getQuestion() != null) {
                    String text = "FAQ" + attachment.getCount();
                    newContent = newContent + text + "<br /> " + attachment.getQuestion() + "<cite>" + "\"" + "<blockquote>" + "\"" + attachment.getAnswer() + "</blockquote>" + "</cite>";
                    msgTxt.setText(Html.fromHtml(newContent));

                }

                // Replaces everything built so far with the quoted title followed by the source on
                // the next line.
                if (attachment.getType().equalsIgnoreCase("tweet") && attachment.getSrc() != null) {
                    String text = attachment.getSrc();

                    newContent = "<cite>" + "<blockquote>" + attachment.getTitle() + "</blockquote>" + "</cite>" + "<br>"
                            + text;
                    msgTxt.setBackground(context.getResources().getDrawable(R.drawable.question_round));
                }

                if (attachment.getType().equalsIgnoreCase("photo") && attachment.getSrc() != null) {
                    String url = attachment.getSrc();

                    if (url.lastIndexOf(".png") > 0 || url.lastIndexOf(".jpeg") > 0 || url.lastIndexOf(".jpg") > 0 || url.lastIndexOf(".gif") > 0) {
                        msgTxt.setVisibility(View.GONE);
                        msgPhoto.setVisibility(View.VISIBLE);
                        // The "?300" suffix is added only to the URL that gets loaded; the click
                        // handler opens the unchanged source.
                        msgPhoto.setImageUrl(attachment.getSrc() + "?300", ImageCacheManager.getInstance().getImageLoader());

                        msgPhoto.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(attachment.getSrc()));
                                context.startActivity(browserIntent);
                            }
                        });

                    } else {
                        // A photo source without an image extension is shown as styled URL text,
                        // and tapping the text opens the source.
                        newContent = showImageUrl(attachment, newContent);

                        msgTxt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(attachment.getSrc()));
                                context.startActivity(browserIntent);
                            }
                        });
                    }
                }

                if (attachment.getType().equalsIgnoreCase("video") && attachment.getSrc() != null) {
                    msgTxt.setVisibility(View.VISIBLE);
                    msgPhoto.setVisibility(View.GONE);
                    // The whole content becomes the video source URL.
                    newContent = attachment.getSrc();
                    SpannableString s = new SpannableString(Html.fromHtml(newContent));
                    Linkify.addLinks(s, Linkify.WEB_URLS);
                }


                if (attachment.getType().equalsIgnoreCase("post")) {
                    // A pattern starting with "$$" is a placeholder inside the text and is swapped
                    // for the bold title. Any other pattern instead appends a "Q" plus count label
                    // and the quoted title.
                    if (attachment.getPattern().startsWith("$$")) {
                        newContent = newContent.replace(attachment.getPattern(), "<b>" + attachment.getTitle() + "</b>");
                        msgTxt.setBackground(context.getResources().getDrawable(R.drawable.question_round));
                    } else {
                        String text = "Q" + attachment.getCount();
                        newContent = newContent + text + "<cite>" + "<blockquote>" + attachment.getTitle() + "</blockquote>" + "</cite>";
                    }
                }

                if (attachment.getType().equalsIgnoreCase("file")) {
                    newContent = attachment.getSrc();
                }

                if (attachment.getType().equalsIgnoreCase("account") && attachment.getHtml() != null) {
                    // If earlier steps left newContent null, this falls back to the raw content,
                    // then replaces the pattern with an "@" mention in colored font. For example,
                    // content "hi P1", pattern "P1" and html "user1" give " hi <font
                    // ...>@user1</font>".
                    newContent = " " + (newContent == null ? chatItem.getContent() : newContent).replace(attachment.getPattern(), "<font color='#34B0FF'>" + "@" + (attachment.getHtml() != null ? attachment.getHtml() + "</font>" : "?</font>"));
                }

                if (attachment.getType().equalsIgnoreCase("link")) {
                    msgTxt.setVisibility(View.VISIBLE);
                    msgPhoto.setVisibility(View.GONE);
                    // Turns "[url|label]" into an anchor; the non-greedy groups keep "[a|b] and
                    // [c|d]" as two separate anchors.
                    newContent = newContent.replaceAll("\\[(.*?)\\|(.*?)]", "<a href=\"$1\" target=\"_blank\">$2</a>");
                }

                if (attachment.getType().equalsIgnoreCase("error")) {
                    // Drops all earlier changes and shows the raw content HTML-escaped, so any
                    // markup in it appears literally; attachments after this one can still change
                    // it.
                    newContent = Html.escapeHtml(chatItem.getContent());
                }
            }
            msgTxt.setText(Html.fromHtml(newContent));
        } else {
            // A recycled row may have had its text hidden by an earlier image row, so the text is
            // made visible again.
            msgPhoto.setVisibility(View.GONE);
            if (msgTxt.getVisibility() == View.GONE || msgTxt.getVisibility() == View.INVISIBLE) {
                msgTxt.setVisibility(View.VISIBLE);
            }
            // For this one author alias, the message shows only the first bracketed link as an
            // anchor, or greyed italic text if it has none.
            if(chatItem.getAuthor().getAlias() != null && chatItem.getAuthor().getAlias().equals("Pubblebot")) {
                String[] foundLinkTexts = extractLinkParts(chatItem.getContent());
                if(foundLinkTexts != null) {
                    msgTxt.setText(Html.fromHtml("<a href=\"" + foundLinkTexts[0] + "\" target=\"_blank\">" + foundLinkTexts[1] + "</a>"));
                } else {
                    msgTxt.setText(Html.fromHtml("<i><font color=\"#A0A3A7\">" + newContent + "</font></i>"));
                }
                msgTxt.setBackground(context.getResources().getDrawable(R.drawable.question_round));
            } else {
                msgTxt.setText(Html.fromHtml(newContent.replaceAll("\\[(.*?)\\|(.*?)]", "<a href=\"$1\" target=\"_blank\">$2</a>")));
            }
        }
    }

    private static String[] extractLinkParts(String content) {
        String pattern = "\\[.*?\\]";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(content);
        if (m.find() && m.groupCount() == 0)
        {
            String found = m.group(0);
            String[] parts = found.substring(1, found.length() - 1).split("\\|");
            if(parts.length > 1) {
                return parts;
            }
        }

        return null;
    }

    /**
     * Ignores the incoming text and returns the source after a line break, wrapped in enlarged,
     * colored markup.
     */
    private static String showImageUrl(AttachmentPost attachment, String newContent) {
        newContent = "<font color='#34B0FF'>" + "<br/>" + "<big>" + attachment.getSrc() + "</big>" + "</font>";
        newContent.replaceAll("\\[(.*?)\\|(.*?)]", "<a href=\"$1\" target=\"_blank\">$2</a>");
        return newContent;
    }

    /**
     * Builds a display string from content by applying each attachment in order, without touching
     * views; a null array returns content unchanged. Tweet, photo, file, video and non-placeholder
     * post attachments replace the whole string, while link and placeholder post attachments
     * rewrite text inside it.
     */
    public static String parseChatAttachments(AttachmentPost[] attachmentPosts, String content) {
        if (attachmentPosts != null) {
            for (AttachmentPost atchmnt : attachmentPosts) {
                if (atchmnt.getType().equalsIgnoreCase("tweet") && atchmnt.getSrc() != null) {
                    String text = atchmnt.getSrc();
                    content = "<cite>" + "<blockquote>" + atchmnt.getTitle() + "</blockquote>" + "</cite>" + "<br>"
                            + text;
                }

                if (atchmnt.getType().equalsIgnoreCase("photo") && atchmnt.getSrc() != null) {
                    content = atchmnt.getSrc();
                }

                if (atchmnt.getType().equalsIgnoreCase("file") && atchmnt.getSrc() != null) {
                    content = atchmnt.getSrc();
                }
                if (atchmnt.getType().equalsIgnoreCase("link")) {
                    content = content.replaceAll("\\[(.*?)\\|(.*?)]", "<a href=\"$1\" target=\"_blank\">$2</a>");
                }
                if (atchmnt.getType().equalsIgnoreCase("video")) {
                    // Joins source and title with "|" inside bold, colored markup.
                    content = "<b>" + "<font color='#34B0FF'>" + atchmnt.getSrc() + "|" + atchmnt.getTitle() + "</font>" + "</b>";
                }
                if (atchmnt.getType().equalsIgnoreCase("post") && atchmnt.getTitle() != null) {
                    if (atchmnt.getPattern().startsWith("$$")) {
                        content = content.replace(atchmnt.getPattern(),
                                "<b>" + "<font color=\"#34B0FF\">" + atchmnt.getTitle() + "</font>" + "</b>");
                    } else {
                        content = atchmnt.getTitle();
                    }
                }
                if (atchmnt.getType().equalsIgnoreCase("account") && atchmnt.getHtml() != null) {
                    // Passing through fromHtml(...).toString() strips the font tag, so the result
                    // is the plain title text.
                    content = Html.fromHtml("<font color='#34B0FF'>" + atchmnt.getTitle() + "</font>").toString();
                }
            }
        }
        return content;
    }
}
