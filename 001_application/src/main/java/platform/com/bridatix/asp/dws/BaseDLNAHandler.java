/*
 * Builds DLNA HTTP response headers for served media. processDlnaHeaders echoes the client's
 * transfer-mode header. When the client asks for content features, it picks the media part of the
 * content type and turns it into a ContentFeatures.DLNA.ORG value through getDlnaOrgPn and
 * getContetFeatures. The class holds no fields, so its methods need no particular call order.
 */
package platform.com.bridatix.asp.dws;

import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;

public class BaseDLNAHandler
{
	/**
	 * Formats the features string with fixed OP, CI and FLAGS values and adds the PN field only
	 * for a known type; e.g. "video/mp4" gives
	 * "DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=0150…",
	 * while "" or "text/plain" gives the same string without the PN part.
	 */
	private static String getContetFeatures(final String contentType)
	{
		final String orgop = "01";
		final String orgci = "0";
		final String orgflags = "01500000000000000000000000000000";
		final String dlnaOrgPn = getDlnaOrgPn(contentType);

		final String contetFeatures;
		// "*" marks a type getDlnaOrgPn does not know, so the PN field is left out entirely.
		if(dlnaOrgPn.equalsIgnoreCase("*"))
		{
			contetFeatures = String.format("DLNA.ORG_OP=%s;DLNA.ORG_CI=%s;DLNA.ORG_FLAGS=%s", orgop.toUpperCase(Locale.US), orgci, orgflags.toUpperCase(Locale.US));
		} else
		{
			contetFeatures = String.format("DLNA.ORG_PN=%s;DLNA.ORG_OP=%s;DLNA.ORG_CI=%s;DLNA.ORG_FLAGS=%s", dlnaOrgPn.toUpperCase(Locale.US), orgop.toUpperCase(Locale.US), orgci, orgflags.toUpperCase(Locale.US));
		}

		return contetFeatures;
	}

	protected void processDlnaHeaders(final HttpRequest request, final HttpResponse response, final String contentType)
	{
		// The transfer-mode header is copied back with the same name and value, and only when the
		// request carries one.
		final Header dlnaTransferMode = request.getFirstHeader("transferMode.dlna.org");
		if(dlnaTransferMode != null)
		{
			response.setHeader(dlnaTransferMode);
		}

		// Features are sent only when the client asks for them; the value of that request header
		// is not checked.
		final Header featuresHeader = request.getFirstHeader("getcontentfeatures.dlna.org");
		if(featuresHeader != null)
		{
			// use the first image/audio/video part of the content type
			String[] contentsTypes = contentType.split(";");
			// contentType must not be null here, since it is split directly. Segments are not
			// trimmed, so a media type after "; " keeps its leading space and fails every exact
			// match, giving no PN. If no segment names image, audio or video, the empty string
			// likewise gives no PN.
			String mediaConentType = "";
			for(int i=0;i<contentsTypes.length;i++){
				// contains matches anywhere in a segment, so a parameter segment mentioning
				// "audio" is also picked.
				if(contentsTypes[i].contains("image") || contentsTypes[i].contains("audio") || contentsTypes[i].contains("video")){
					mediaConentType = contentsTypes[i];
					break;
				}
			}
			response.setHeader("ContentFeatures.DLNA.ORG", getContetFeatures(mediaConentType));
		}
	}

	protected void processSamsungDlnaHeaders(final HttpRequest request, final HttpResponse response, final HttpContext context, final String filePath)
	{
		final Header captionInfoReq = request.getFirstHeader("getCaptionInfo.sec");
		if(captionInfoReq != null && "1".equals(captionInfoReq.getValue()))
		{
		}
	}

	/**
	 * Maps a MIME type to a profile name by exact, case-insensitive match; null or any unlisted
	 * type returns "*". Four video types share WMVMED_BASE.
	 */
	private static String getDlnaOrgPn(final String contentType)
	{
		final String dlnaOrgPn;
		if(contentType == null)
		{
			dlnaOrgPn = "*";
		} else if(contentType.equalsIgnoreCase("video/mpeg") || contentType.equalsIgnoreCase("video/mpeg2"))
		{
			dlnaOrgPn = "MPEG_PS_NTSC";
		} else if(contentType.equalsIgnoreCase("video/mp4"))
		{
			dlnaOrgPn = "AVC_MP4_BL_CIF15_AAC_520";
		} else if(contentType.equalsIgnoreCase("video/3gpp"))
		{
			dlnaOrgPn = "MPEG4_H263_MP4_P0_L10_AAC";
		} else if(contentType.equalsIgnoreCase("video/wmv"))
		{
			dlnaOrgPn = "WMVMED_BASE";
		} else if(contentType.equalsIgnoreCase("video/x-msvideo"))
		{
			dlnaOrgPn = "WMVMED_BASE";
		} else if(contentType.equalsIgnoreCase("video/x-ms-asf"))
		{
			dlnaOrgPn = "WMVMED_BASE";
		} else if(contentType.equalsIgnoreCase("video/x-ms-wmv"))
		{
			dlnaOrgPn = "WMVMED_BASE";
		} else if(contentType.equalsIgnoreCase("audio/x-ms-asf"))
		{
			dlnaOrgPn = "WMABASE";
		} else if(contentType.equalsIgnoreCase("audio/mp3") || contentType.equalsIgnoreCase("audio/mpeg"))
		{
			dlnaOrgPn = "MP3";
		} else if(contentType.equalsIgnoreCase("audio/vnd.dlna.adts"))
		{
			dlnaOrgPn = "HEAAC_L3_ADTS";
		} else if(contentType.equalsIgnoreCase("audio/L16"))
		{
			dlnaOrgPn = "LPCM";
		} else if(contentType.equalsIgnoreCase("image/png"))
		{
			dlnaOrgPn = "PNG_LRG";
		} else if(contentType.equalsIgnoreCase("image/jpeg"))
		{
			dlnaOrgPn = "JPEG_LRG";
		} else
		{
			dlnaOrgPn = "*";
		}

		return dlnaOrgPn;
	}
}
