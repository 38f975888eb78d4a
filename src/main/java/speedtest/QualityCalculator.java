package speedtest;

import app.connectivity.profile.ConnectionProfilerParser;
import app.connectivity.profile.QualityGrade;
import app.connectivity.profile.QualityParameter;
import app.connectivity.profile.RangeScore;

import java.util.Locale;

/**
 * Grades a finished speed test with the profile's quality settings: each parameter (download,
 * upload, latency, packet loss) scores the best of its grades the measured value meets, the scores
 * are weighted, and the range with the highest minimum score reached names the quality.
 */
class QualityCalculator
{
    private final ConnectionProfilerParser profileParser;

    QualityCalculator( ConnectionProfilerParser profileParser )
    {
        this.profileParser = profileParser;
    }

    SpeedTestStats.SpeedQuality getQualityType( SpeedTestStats stats )
    {
        float score = 0;
        for ( QualityParameter param : profileParser.getQualityProfile().getParamList() )
            score += param.getWeight() * gradeScore( param, stats );

        SpeedTestStats.SpeedQuality quality = SpeedTestStats.SpeedQuality.FAIR;
        int bestMinimum = Integer.MIN_VALUE;
        for ( RangeScore range : profileParser.getQualityProfile().getRangeList() )
        {
            SpeedTestStats.SpeedQuality rangeQuality = toQuality( range.getRangeValue() );
            if ( rangeQuality != null && score >= range.getMinimumScore() && range.getMinimumScore() > bestMinimum )
            {
                bestMinimum = range.getMinimumScore();
                quality = rangeQuality;
            }
        }
        return quality;
    }

    /**
     * Rates score from their threshold up; latency and packet loss, where less is better, score
     * up to their threshold. The highest score met counts, 0 when none is.
     */
    private int gradeScore( QualityParameter param, SpeedTestStats stats )
    {
        boolean lowerIsBetter = false;
        float value;
        switch ( param.getType() )
        {
            case DOWNLOAD:
                value = (float) ( stats.getAverageDownloadRate() / ( 1024 * 1024 ) );
                break;
            case UPLOAD:
                value = (float) ( stats.getAverageUploadRate() / ( 1024 * 1024 ) );
                break;
            case LATENCY:
                value = stats.rttAvg;
                lowerIsBetter = true;
                break;
            case PACKETLOSS:
                value = stats.packetLoss;
                lowerIsBetter = true;
                break;
            default:
                return 0;
        }
        int best = 0;
        for ( QualityGrade grade : param.getGradeList() )
        {
            boolean met = lowerIsBetter ? value <= grade.getMinThreshold() : value >= grade.getMinThreshold();
            if ( met && grade.getScore() > best )
                best = grade.getScore();
        }
        return best;
    }

    /** "Fair", "Good", "VeryGood" / "Very Good" / "Very_Good", "Excellent"; null for others. */
    private static SpeedTestStats.SpeedQuality toQuality( String rangeValue )
    {
        if ( rangeValue == null )
            return null;
        String name = rangeValue.replaceAll( "[^A-Za-z]", "" ).toUpperCase( Locale.US );
        for ( SpeedTestStats.SpeedQuality quality : SpeedTestStats.SpeedQuality.values() )
        {
            if ( quality.name().replace( "_", "" ).equals( name ) )
                return quality;
        }
        return null;
    }
}
