/*
 * Static helpers for simple HTTP GET work over HttpURLConnection: fetching a URL as text, copying
 * a URL's bytes to a file, and reading an InputStream into a string. HttpGet and downloadFile
 * follow the same steps. Each opens a GET connection with 20-second connect and read timeouts,
 * streams the body in 4096-unit chunks, and disconnects in finally. Any exception is logged and
 * reported as null or false rather than thrown, including an HTTP error status that makes
 * getInputStream throw.
 */
package net.jalvovia;

import app.util.Logger2;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHelper {
    /**
     * Decodes the body with the platform default charset, because InputStreamReader is given no
     * charset.
     */
    public static String HttpGet(String url) {
        Logger2.i("OM.HttpGet", "HttpGet: " + url);

        HttpURLConnection urlConnection = null;

        try {
            URL url2 = new URL(url);
            urlConnection = (HttpURLConnection) url2.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(20000);
            urlConnection.setReadTimeout(20000);
            urlConnection.connect();

            StringBuilder stringBuilder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()))) {
                int tmpLen = 0;
                char[] tmpBuf = new char[4096];
                // read returns -1 at end of stream, and the loop stops on any value that is not
                // above zero.
                while ((tmpLen = reader.read(tmpBuf)) > 0)
                    stringBuilder.append(tmpBuf, 0, tmpLen);
            }

            return stringBuilder.toString();
        } catch (Exception e) {
            Logger2.e("OM.HttpGet", String.format("HttpGet url exception %s", e.getMessage()));
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return null;
    }

    /**
     * Reads line by line and adds a newline after each line, the last one included, so line
     * endings are normalised; for example, a then CRLF then b becomes a, LF, b, LF. An empty
     * stream gives an empty string. On a read error the text read so far is returned, and the
     * stream is closed in every case.
     */
    public static String convertStreamToString(InputStream is) {
        String line = "";
        StringBuilder total = new StringBuilder();

        // Wrap a BufferedReader around the InputStream
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        try {
            while ((line = rd.readLine()) != null) {
                total.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        line = total.toString();

        return line;
    }

    public static boolean downloadFile(String url, String path) {
        Logger2.i("OM.HttpGet", "HttpGetToFile: " + url + " " + path);

        HttpURLConnection urlConnection = null;

        try {
            URL url2 = new URL(url);
            urlConnection = (HttpURLConnection) url2.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(20000);
            urlConnection.setReadTimeout(20000);
            urlConnection.connect();

            // The file is opened in overwrite mode, so existing content is replaced. If the copy
            // fails partway, the bytes already written stay in the file.
            try (FileOutputStream writer = new FileOutputStream(path, false);
                 BufferedInputStream reader = new BufferedInputStream(urlConnection.getInputStream())) {

                byte[] tmpBuf = new byte[4096];
                int tmpLen = 0;
                while ((tmpLen = reader.read(tmpBuf)) > 0)
                    writer.write(tmpBuf, 0, tmpLen);
            }

            // Reached only after the whole stream was copied and both streams were closed by
            // try-with-resources.
            return true;
        } catch (Exception e) {
            Logger2.e("OM.HttpGet", String.format("HttpGet url exception %s", e.getMessage()));
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return false;
    }
}
