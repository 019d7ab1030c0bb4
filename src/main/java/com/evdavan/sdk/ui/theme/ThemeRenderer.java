package com.evdavan.sdk.ui.theme;

import android.content.Context;
import android.text.TextUtils;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.Comment;
import com.evdavan.sdk.bean.Theme;
import com.evdavan.sdk.bean.ThemeComments;
import com.evdavan.sdk.util.CharsetDecoder;
import com.evdavan.sdk.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ThemeRenderer
{

	private Context context;

	private Theme theme;

    private CorePlatform callback;

	/**
	 * The three templates are static, so they load once per process and all renderers share them.
	 */
	private static String themeBaseFormat;

	private static String themeFormat;

	private static String commentFormat;

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	ThemeRenderer(Context context, Theme theme, CorePlatform callback)
	{
		this.context = context;
		this.theme = theme;
        this.callback = callback;
		// All three templates are loaded on construction; each load is skipped when that template
		// is already present.
		loadThemeBaseFormat();
		loadCommentFormat();
		loadThemeFormat();
	}

	/**
	 * Reads the whole asset into one buffer sized by available() and decodes it as UTF-8. On
	 * IOException the field stays empty and the stream is still closed in finally.
	 */
	private void loadThemeFormat()
	{
		if (TextUtils.isEmpty(themeFormat))
		{
			InputStream in = null;
			try
			{
				in = context.getAssets().open("forum/lib_themeFormat.html");
				byte[] tmp = new byte[in.available()];
				in.read(tmp);
				themeFormat = CharsetDecoder.decode(tmp, "UTF-8");
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Same loading pattern, for the template of a single comment row.
	 */
	private void loadCommentFormat()
	{
		if (TextUtils.isEmpty(commentFormat))
		{
			InputStream in = null;
			try
			{
				in = context.getAssets().open("forum/lib_commentFormat.html");
				byte[] tmp = new byte[in.available()];
				in.read(tmp);
				commentFormat = CharsetDecoder.decode(tmp, "UTF-8");
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Same loading pattern, for the template of the theme's base post.
	 */
	private void loadThemeBaseFormat()
	{
		if (TextUtils.isEmpty(themeBaseFormat))
		{
			InputStream in = null;
			try
			{
				in = context.getAssets().open("forum/lib_theme_base_format.html");
				byte[] tmp = new byte[in.available()];
				in.read(tmp);
				themeBaseFormat = CharsetDecoder.decode(tmp, "UTF-8");
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Returns null for a null list and an empty string for an empty one. Each comment fills the
	 * comment template with 16 arguments in a fixed order, which the template's specifiers must
	 * match.
	 */
	public String renderComments(List<Comment> comments, int offset)
	{
		if (comments == null)
			return null;

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < comments.size(); i++)
		{
			String format = commentFormat;
			Comment item = comments.get(i);
			if (item.isApproved())
			{
				// The row index is offset + i, so rows appended after 20 existing comments are
				// numbered 20, 21 and so on. The value 3 fills the slot that renderCommentList
				// fills with 3 for normal comments.
				builder.append(String.format(format, item.getId(), item.getAuthorId(), encodeText(item.getNickname()), item.getAvatar(), encodeText(item.getTitle()),

						StringUtils.isNullOrEmpty(item.getTitle()) ? "style=\"display:none;\"" : "",
						StringUtils.isNullOrEmpty(item.getQuote()) ? "style=\"display:none;\"" : "",

						encodeText(item.getQuote()), item.getPostTime(), escapeLinks(item.getMessage()),

						offset + i, 3, item.isPraised() ? "clicked" : "", offset + i, 3, item.getPraiseCount()));
			}
			else
			{
				builder.append(String.format(format, item.getId(), item.getAuthorId(), encodeText(item.getNickname()), item.getAvatar(), encodeText(item.getTitle()),

						StringUtils.isNullOrEmpty(item.getTitle()) ? "style=\"display:none;\"" : "",
						StringUtils.isNullOrEmpty(item.getQuote()) ? "style=\"display:none;\"" : "",

						encodeText(item.getQuote()), item.getPostTime(), escapeLinks(item.getMessage()),

						offset + i, 3, item.isPraised() ? "clicked" : "", offset + i, 3, item.getPraiseCount()));
			}

		}
		return escapeLinks(builder.toString());
	}

	private String escapeLinks(String origin)
	{
		String escapeLinks;
		if (TextUtils.isEmpty(origin))
		{
			escapeLinks = "";
		}
		else
		{
			try
			{
				escapeLinks = origin.replaceAll("=http://", URLEncoder.encode("=http://", "utf-8"));
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
				escapeLinks = origin;
			}
		}
		return escapeLinks;
	}

	private String encodeText(String text)
	{
		// Null is passed through as null; otherwise TextUtils.htmlEncode escapes the HTML special
		// characters.
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	/**
	 * Requires comments and its base comment to be non-null and themeFormat to be loaded before
	 * the placeholders are replaced.
	 */
	public String renderTheme(ThemeComments comments)
	{
		List<Comment> normalComments = comments.getNormalComments(); // 普通评论
		List<Comment> wonderfulComments = comments.getWonderfulComments(); // 精华评论
		String normalOutput = null, wonderfulOutput = null;
		if (normalComments != null && !normalComments.isEmpty())
		{ // 普通评论
			normalOutput = renderCommentList(normalComments, false);
		}
		if (wonderfulComments != null && !wonderfulComments.isEmpty())
		{ // 精华评论
			wonderfulOutput = renderCommentList(wonderfulComments, true);
			// Wonderful rows are wrapped in their own section whose heading shows their count; for
			// example, 3 rows show (3).
			wonderfulOutput = String.format("<div class=\"topreplay replies\"><div class=\"replayparttitle\"><span>精彩评论（%d）</span></div><ul class=\"replylistcon\">%s</ul></div>",
					wonderfulComments.size(), wonderfulOutput);
		}
		String baseOutput = renderBaseComment(comments);
		String output = themeFormat.replace("[WMDiscuzThemeBaseComment]", baseOutput);
		if (normalComments != null && !normalComments.isEmpty())
		{
			// The shown count comes from getNormalCommentCount, not from the size of the list
			// rendered here. With no normal comments, the rows placeholder is cleared and the
			// count is 0.
			output = output.replace("[WMDiscuzThemeNormalComments]", normalOutput).replace("[WMDiscuzThemeNormalCommentsCount]", "" + comments.getNormalCommentCount());
		}
		else
		{
			output = output.replace("[WMDiscuzThemeNormalComments]", "").replace("[WMDiscuzThemeNormalCommentsCount]", "0");
		}

		if (wonderfulComments != null && !wonderfulComments.isEmpty())
		{
			output = output
	                .replace("[WMDiscuzThemeWonderfulComments]", wonderfulOutput);
		}
		else
		{
			output = output.replace("[WMDiscuzThemeWonderfulComments]", "");
		}
		return output;
	}

	private String renderCommentList(List<Comment> comments, boolean wonderful)
	{
		// Wonderful rows get 2 and normal rows get 3 in both comeFrom slots of the template, and
		// indexes restart at 0 for each list.
		int comeFrom = wonderful ? 2 : 3;

		StringBuilder builder = new StringBuilder();
		if (comments != null && !comments.isEmpty())
		{
			for (int i = 0; i < comments.size(); i++)
			{
				Comment comment = comments.get(i);
				builder.append(String.format(commentFormat, comment.getId(), comment.getAuthorId(), encodeText(comment.getNickname()), comment.getAvatar(), encodeText(comment.getTitle()),

						StringUtils.isNullOrEmpty(comment.getTitle()) ? "style=\"display:none;\"" : "",
						StringUtils.isNullOrEmpty(comment.getQuote()) ? "style=\"display:none;\"" : "",

						encodeText(comment.getQuote()), comment.getPostTime(), escapeLinks(comment.getMessage()),

						i, comeFrom, comment.isPraised() ? "clicked" : "", i, comeFrom, comment.getPraiseCount()));
			}
		}
		return builder.toString();
	}

	private String renderBaseComment(ThemeComments comments)
	{
		Comment comment = comments.getBaseComment();
		// One em element is added per icon present, always in the order 1 to 4.
		Comment.CommentIcons icons = comment.getIcons();
		StringBuilder builder = new StringBuilder("");
		if (icons.hasIcon1())
		{
			builder.append("<em class=\"icon icon1\"></em>");
		}
		if (icons.hasIcon2())
		{
			builder.append("<em class=\"icon icon2\"></em>");
		}
		if (icons.hasIcon3())
		{
			builder.append("<em class=\"icon icon3\"></em>");
		}
		if (icons.hasIcon4())
		{
			builder.append("<em class=\"icon icon4\"></em>");
		}
		// Thirteen arguments in the base template's order; the two 1 values are fixed.
		String output = String.format(themeBaseFormat, comment.getAuthorId(), encodeText(comment.getNickname()),

				comment.getAvatar(),

				encodeText(comment.getTitle()),

				escapeLinks(comment.getMessage()), builder.toString(),

				comment.getLikeCount(),

				comment.getPostTime(), comment.getViewCount(),

				comment.getReplyCount(), 1,

				comment.getPraiseCount(), 1);

		return output;
	}

	/**
	 * Formats milliseconds since the epoch with the shared yyyy-MM-dd HH:mm:ss formatter.
	 */
	private String formatDate(long date)
	{
		return dateFormat.format(new Date(date));
	}

}
