/*
 * Builds a connection quality profile from a ConnectionsProfiler XML document, handling one
 * pull-parser event per processXml call and choosing the work by matching the current element path
 * with isCurrentPath. Start tags under Quality add application thresholds, range scores and
 * parameters to the shared qualityProfile. Grade tags append to the parameter opened by the latest
 * Param tag, and that parameter joins the profile only when its Grades element closes, so Grade
 * tags must follow a Param. Speed-test tags fill the download and upload server lists and the
 * manual, mini and full SpeedTestLimits; the test element's own text becomes its download resource
 * at the end tag. Callers read the results through the getters once parsing is done.
 */
package app.connectivity.profile;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.connectivity.profile.QualityParameter.ParameterType;
import app.connectivity.util.Conversions;
import app.util.Logger2;
import app.util.StringUtils;

/**
 * <p>Parses the ConnectionsProfiler configuration of the service profile and collects
 * application thresholds, parameter grading data and speed test settings.</p>
 * 
 * <p>Parameter grading is specified for the four quality parameters: download,
 * upload, latency and packet loss.</p>
 */
public class ConnectionProfilerParser extends BaseXmlParser {
	
	public static final ConfigFileId logTag = new ConfigFileId("ConnectionsProfiler", "XML");
	
	/**
	 * Set by each Param start tag and read by the Grade and Grades handlers, so it is null until
	 * the first Param is seen.
	 */
	private QualityParameter currentParameter = null;
	
	/**
	 * Package-visible and returned as-is by getQualityProfile, so callers get the same object this
	 * parser keeps filling.
	 */
	QualityProfile qualityProfile = new QualityProfile ();	
	/**
	 * Each path lists element names from the root down, and a tag is handled only when the
	 * parser's whole current path matches it.
	 */
	private final String[] monitorQualityPath = new String[] {"ConnectionsProfiler", "MonitorQuality"};
	private final String[] applicationPath = new String[] {"ConnectionsProfiler", "ProfilerProperties", "Quality", "Applications", "Application"};
	private final String[] rangePath = new String[] {"ConnectionsProfiler", "ProfilerProperties", "Quality", "Range", "Value"};
	private final String[] paramPath = new String[] {"ConnectionsProfiler", "ProfilerProperties", "Quality", "Params", "Param"};
	/**
	 * The Grades container, whose end tag closes the current parameter; the next path, Grade,
	 * holds one threshold inside it.
	 */
	private final String[] gradesPath = new String[] {"ConnectionsProfiler", "ProfilerProperties", "Quality", "Params", "Param", "Grades"};
	private final String[] gradePath = new String[] {"ConnectionsProfiler", "ProfilerProperties", "Quality", "Params", "Param", "Grades", "Grade"};
	private final String[] downloadServerPath = new String[] {"ConnectionsProfiler", "ProfilerProperties", "SpeedTestConfig", "Providers", "HTTP", "DownloadServers", "Server"};
	private final String[] uploadServerPath = new String[] {"ConnectionsProfiler", "ProfilerProperties", "SpeedTestConfig", "Providers", "HTTP", "UploadServers", "Server"};
	private final String[] manualTestPath = new String[] {"ConnectionsProfiler", "ProfilerProperties", "SpeedTestConfig", "Providers", "HTTP", "ManualTest"};
	private final String[] miniTestPath = new String[] {"ConnectionsProfiler", "ProfilerProperties", "SpeedTestConfig", "Providers", "HTTP", "MiniTest"};
	private final String[] fullTestPath = new String[] {"ConnectionsProfiler", "ProfilerProperties", "SpeedTestConfig", "Providers", "HTTP", "FullTest"};
	/**
	 * Filled in document order; a Server whose URL attribute does not parse is logged and left
	 * out.
	 */
	private ArrayList<URL> downloadServers = new ArrayList<URL>();
	private ArrayList<URL> uploadServers = new ArrayList<URL>();

	public enum ApplicationType { 
		NONE,
		EMAIL,
		WEBBROWSING,
		VOICE,
		VIDEO,
	}
	
	public enum GradeUnit {
		NONE,
		MEGABITSPERSEC,
		MILLISEC,
		PERCENT
	}

	public enum ProfileType {
		Auto,
		Manual,
		Mini,
		Full
	}

	/**
	 * Builds Mini and Full test limits from MaxDownloadTime and MaxUploadTime, each an HH:mm:ss
	 * duration; a missing or empty attribute gives -1, as does text parseTimeMillis cannot read.
	 * Example: MaxDownloadTime="00:00:30" gives a download timeout of 30000 ms.
	 */
	private SpeedTestLimits parseSpeedLimits(XmlPullParser parser, ProfileType profileType) {
		long downloadTimeout;
		long uploadTimeout;

		String strValue = getAttributeValue(parser, "MaxDownloadTime");
		if (!StringUtils.isNullOrEmpty(strValue)) {
			downloadTimeout = parseTimeMillis(strValue);
		}
		else
			downloadTimeout = -1;

		strValue = getAttributeValue(parser, "MaxUploadTime");
		if (!StringUtils.isNullOrEmpty(strValue)) {
			uploadTimeout = parseTimeMillis(strValue);
		}
		else
			uploadTimeout = -1;

		return new SpeedTestLimits(profileType, downloadTimeout, uploadTimeout);
	}

	/**
	 * Reads the attribute with no namespace; the XmlPullParser contract returns null when it is
	 * absent.
	 */
	public String getAttributeValue(XmlPullParser parser, String name) {
		 String value =parser.getAttributeValue(null, name);
		 return value;
	 }
	
	
	public ArrayList<URL> getDownloadServerList() {
		return downloadServers;
	}

	/**
	 * Return the parameter specified by the ParameterType enumeration 
	 * 
	 * @param paramType The parameter type (e.g., DOWNLOAD or LATENCY)
	 * @return The QualityParameter of that type from the QualityProfile, or null if there is none
	 */
	public QualityParameter getParameter(ParameterType paramType) {
		// Linear search that returns the first match, so if two Param elements share a type the
		// earlier one wins; a Param with an unrecognised Type was stored as NONE and is found only
		// by asking for NONE.
		for (QualityParameter param : qualityProfile.getParamList()) {
			if (paramType == param.getType()) {
		    	return param;
		    }
		}
		return null;
	}

	/**
	 * Return the QualityProfile built by this parser
	 * 
	 * @return The QualityProfile collected while parsing
	 */
	public QualityProfile getQualityProfile() {
		return qualityProfile;
	}
	
	public ArrayList<URL> getUploadServerList() {
		return uploadServers;
	}

	@Override
	protected boolean processXml(XmlPullParser parser) throws IOException, XmlPullParserException {
		int event = parser.getEventType();
		String strValue = "";

		switch (event) {
			case (XmlPullParser.START_TAG): {
				if (isCurrentPath(monitorQualityPath)) {
					strValue = parser.getAttributeValue(null, "EnableManualTest");
					// The flag is read but not used
					if (!"no".equalsIgnoreCase(strValue)) {
					}
				} else if (isCurrentPath(applicationPath)) {
					// Compared case-insensitively against the enum names, so "Email" or "email"
					// both give EMAIL; any other value leaves NONE.
					strValue = getAttributeValue(parser, "Type");
					String s;
					ApplicationType appType = ApplicationType.NONE;
					s = ApplicationType.EMAIL.toString();
					String s1 = ApplicationType.VIDEO.toString();
					String s2 = ApplicationType.VOICE.toString();
					String s3 = ApplicationType.WEBBROWSING.toString();

					if (strValue.equalsIgnoreCase(s)) {
						appType = ApplicationType.EMAIL;
					} else if (strValue.equalsIgnoreCase(s1)) {
						appType = ApplicationType.VIDEO;
					} else if (strValue.equalsIgnoreCase(s2)) {
						appType = ApplicationType.VOICE;
					} else if (strValue.equalsIgnoreCase(s3)) {
						appType = ApplicationType.WEBBROWSING;
					}

					String minDwnKBitsPerSecondStr = getAttributeValue(parser, "MinDownloadKilobitsPerSecond");
					String minUploadKilobitsPerSecondStr = getAttributeValue(parser, "MinUploadKilobitsPerSecond");
					String maxPktLossStr = getAttributeValue(parser, "MaxPktLossPercent");
					String maxLatencyStr = getAttributeValue(parser, "MaxLatencyMS");

					// Each threshold stays ProfileSlot.unset when its attribute gives no value.
					int minDwnBytesPerSecond = ProfileSlot.unset;
					int minUploadBytePerSecond = ProfileSlot.unset;
					int maxPktLoss = ProfileSlot.unset;
					int maxLatencyMS = ProfileSlot.unset;

					// Only a missing attribute leaves the download threshold unset here; the other
					// three also treat an empty string as missing.
					if (minDwnKBitsPerSecondStr != null) {
						// Kilobits per second become bytes per second: 800 gives 800 * 1024 / 8 =
						// 102400.
						minDwnBytesPerSecond = kilobitsToBytes(Conversions.getInteger(minDwnKBitsPerSecondStr));
					}
					if (!StringUtils.isNullOrEmpty(minUploadKilobitsPerSecondStr)) {
						minUploadBytePerSecond = kilobitsToBytes(Conversions.getInteger(minUploadKilobitsPerSecondStr));
					}
					if (!StringUtils.isNullOrEmpty(maxPktLossStr)) {
						maxPktLoss = Conversions.getInteger(maxPktLossStr);
					}
					if (!StringUtils.isNullOrEmpty(maxLatencyStr)) {
						maxLatencyMS = Conversions.getInteger(maxLatencyStr);
					}

					ProfileSlot profileSlot = new ProfileSlot(appType,
							maxLatencyMS,
							minDwnBytesPerSecond, minUploadBytePerSecond,
							maxPktLoss);
					qualityProfile.getApplicationList().add(profileSlot);
				}
				else if (isCurrentPath(this.rangePath)) {
					strValue = this.getAttributeValue(parser, "Type");
					// Each Range Value adds one RangeScore, kept in document order.
					int minScore = Conversions.getInteger(this.getAttributeValue(parser, "MinScore"));
					RangeScore range = new RangeScore (strValue, minScore);
					qualityProfile.getRangeList().add(range);
				}
				else if (isCurrentPath(paramPath)) {

					// Type is matched case-insensitively against the ParameterType names; an
					// unknown type becomes NONE.
					strValue = this.getAttributeValue(parser, "Type");
					float weight = Conversions.getFloat(this.getAttributeValue(parser, "Weight"));
					/* The parameter is kept until its Grades section ends and is then
					 * added to the qualityProfile's parameter list.
					 */
					ParameterType paramType = ParameterType.NONE;
					String download = ParameterType.DOWNLOAD.toString();
					String upload = ParameterType.UPLOAD.toString();
					String latency = ParameterType.LATENCY.toString();
					String packetLoss = ParameterType.PACKETLOSS.toString();

					if (strValue.equalsIgnoreCase (download))
						paramType = ParameterType.DOWNLOAD;
					else if (strValue.equalsIgnoreCase(upload))
						paramType = ParameterType.UPLOAD;
					else if (strValue.equalsIgnoreCase(latency))
						paramType = ParameterType.LATENCY;
					else if (strValue.equalsIgnoreCase(packetLoss))
						paramType = ParameterType.PACKETLOSS;
					currentParameter = new QualityParameter(paramType, weight);
				}
				else if (isCurrentPath(this.gradePath)) {
					 String minThresh = this.getAttributeValue(parser, "MinThreshold");
					 String scoreStr = this.getAttributeValue(parser, "Score");
					 String unitStr = this.getAttributeValue(parser, "Unit");

					// The threshold is read as a float, so fractional limits such as 0.5 are kept.
					float min = Conversions.getFloat(minThresh);
					int score = Conversions.getInteger(scoreStr);
					GradeUnit unit = GradeUnit.NONE;

					// Unit must be "MEGABITSPERSECOND", "ms" or "PERCENT" in any case; any other
					// text gives GradeUnit.NONE.
					if (unitStr.equalsIgnoreCase("MEGABITSPERSECOND")) {
						unit = GradeUnit.MEGABITSPERSEC;
					} else if (unitStr.equalsIgnoreCase("ms")) {
						unit = GradeUnit.MILLISEC;
					} else if (unitStr.equalsIgnoreCase("PERCENT")) {
						unit = GradeUnit.PERCENT;
					}
					QualityGrade qualityGrade = new QualityGrade (min, score, unit);
					// Depends on the enclosing Param start tag having already set
					// currentParameter.
					currentParameter.getGradeList().add(qualityGrade);
				}
				else if (isCurrentPath (downloadServerPath)) {

					strValue = this.getAttributeValue(parser, "URL");

					URL url = null;

					// The URL is added only if the constructor accepts it; otherwise the message
					// is logged and parsing goes on.
					try {
						url = new URL (strValue);
						downloadServers.add(url);
					}
					catch (MalformedURLException e) {
						Logger2.e("OM.ConnectionProfiler", "MalformedURLException", e.getMessage());
					}

				} else if (isCurrentPath (uploadServerPath)) {

					strValue = this.getAttributeValue(parser, "URL");

					URL url = null;

					try {
						url = new URL (strValue);
						uploadServers.add(url);
					}
					catch (MalformedURLException e) {
						Logger2.e("OM.ConnectionProfiler", "MalformedURLException", e.getMessage());
					}
				} else if (isCurrentPath (manualTestPath)) {

					// Unlike Mini and Full, the manual test also reads download and upload sizes;
					// each value not given stays -1.
					long downloadTimeout = -1;
					long uploadTimeout = -1;


					strValue = getAttributeValue(parser, "MaxDownloadTime");
					if (!StringUtils.isNullOrEmpty(strValue)) {
						downloadTimeout = parseTimeMillis(strValue);
					}

					strValue = getAttributeValue(parser, "MaxUploadTime");
					if (!StringUtils.isNullOrEmpty(strValue)) {
						uploadTimeout = parseTimeMillis(strValue);
					}

					int downloadSize = -1;
					strValue = getAttributeValue(parser, "DownloadSizeMB");
					if (!StringUtils.isNullOrEmpty(strValue)) {
							int mb = Conversions.getInteger(strValue);
							// Megabytes become bytes: 5 gives 5 * 1024 * 1024 = 5242880.
							downloadSize = this.megabytesToBytes(mb);
					}

					int uploadSize = -1;
					strValue = getAttributeValue(parser, "UploadSizeMB");
					if (!StringUtils.isNullOrEmpty(strValue)) {
						int mb = Conversions.getInteger(strValue);
						uploadSize = this.megabytesToBytes(mb);
					}

					qualityProfile.manualTest = new SpeedTestLimits(ProfileType.Manual, downloadTimeout, uploadTimeout, downloadSize, uploadSize);

				} else if (isCurrentPath (miniTestPath)) {
					qualityProfile.miniTest = parseSpeedLimits( parser, ProfileType.Mini);
				} else if (isCurrentPath (fullTestPath)) {
					qualityProfile.fullTest = parseSpeedLimits( parser, ProfileType.Full);
				}
			} break;

			// End tags of ManualTest, MiniTest and FullTest store the element text as the download
			// resource; the start tag of the same element has already created the limits object.
			case (XmlPullParser.END_TAG): {
				if (isCurrentPath(this.manualTestPath)) {
					this.qualityProfile.manualTest.setDownloadResource(getText());
				} else if (isCurrentPath(this.miniTestPath)) {
					this.qualityProfile.miniTest.setDownloadResource(getText());
				} else if (isCurrentPath(this.fullTestPath)) {
					this.qualityProfile.fullTest.setDownloadResource(getText());
				} else if (isCurrentPath(this.gradesPath)) {
					/* We have collected all the grade data in the grade section. We now add it to the list */
					qualityProfile.getParamList().add(this.currentParameter);
				}
			} break;
		}
		// Returns true for every event.
		return true;
	}
	/**
	 * Widened to long before multiplying so in * 1024 cannot overflow int; 1000 gives 128000.
	 */
	private int kilobitsToBytes (int in) { return (int) (((long) in * 1024) / 8); }
	// Parses an HH:mm:ss duration into milliseconds; -1 if it cannot be parsed
	private long parseTimeMillis (String text) {
		long value = -1;
		try {
			// A new formatter per call, set to UTC so the Date's epoch milliseconds equal the
			// duration: "01:02:03" gives 3723000; a local zone would shift the result by its
			// offset.
			SimpleDateFormat formatter = new SimpleDateFormat ("HH:mm:ss", Locale.US);
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				Date date = formatter.parse(text);
				value = date.getTime();
			}
			catch (ParseException e) {
				Logger2.e("OM.ConnectionProfiler", "Exception: ", e.getMessage());
			}
		} catch (IllegalArgumentException e) {
			// Logged at info level, and the method still returns -1.
			Logger2.i("OM.ConnectionProfiler", new Object[] {"IllegalArgumentException: ", e.getMessage()});
		}
		return value;
	}
	/**
	 * 10 gives 10485760.
	 */
	private int megabytesToBytes (int in) { return in * 1024 * 1024; }
}
