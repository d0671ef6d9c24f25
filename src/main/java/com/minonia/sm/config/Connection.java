/*
 * Sends requests to a configuration server and turns the outcome into either response bytes or a
 * SmartMobilityException carrying an error code. authenticate makes one request and checks only
 * for a 200 status. sendData posts an XML body, or issues a GET when the body is null, and retries
 * up to four times with a growing pause between attempts. For https URLs, authenticate first
 * builds a TLS socket factory and installs it as the process-wide default for HttpsURLConnection,
 * so it also covers HTTPS connections that sendData opens afterwards.
 */
package com.minonia.sm.config;

import android.util.Log;

import com.minonia.sm.tether.TetherManager;
import com.minonia.sm.utility.SmartMobilityException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * 
 * Class for sending/receiving messages to the Config Servers.
 */
class Connection {
    /**
     * Total tries sendData makes, counting the first; attempts 2 to 4 each sleep (attempt number ×
     * 1500) ms first, i.e. 3000, 4500 and 6000 ms, or 13.5 s of pauses in all.
     */
    private static final int MAX_ATTEMPTS = 4;
    /**
     * Cached by getSocketFactory; stays null until an https URL reaches authenticate, and after a
     * failed build, so the next https call tries again.
     */
    private SSLSocketFactory fSslSocketFactory = null;

    Connection() {
    }

    /**
     * Authenticate with the Config Server.
     * 
     * @param url The URL to the Config Server.
     * @throws SmartMobilityException
     */
    @SuppressWarnings("deprecation")
    void authenticate(final String url) throws SmartMobilityException {
        // Any status other than 200 is an authentication failure, and the HTTP status itself
        // becomes the exception's error code, e.g. a 401 reply gives code 401; malformed URLs and
        // I/O errors map to ConfigConstants codes instead.
        Log.d(ConfigurationManager.TAG, "authenticate");

        // Create a URL object
        URL oURL = null;
        try {
            if (TetherManager.printLog)
                Log.d(ConfigurationManager.TAG, "Url = " + url);
            oURL = new URL(url);
            // This runs before openConnection below because the default socket factory only
            // affects connections created after it is set.
            if (oURL.getProtocol().equals("https")) {
                System.err.println("**** Using https: " + oURL.toString());
                getSocketFactory();
            }
        } catch (MalformedURLException e1) {
            throw new SmartMobilityException("Invalid URL", ConfigConstants.MalformedURLException);
        }

        try {
            // create HttpURLConnection object
            HttpURLConnection lconnection = (HttpURLConnection)oURL.openConnection();
            // getResponseCode sends the request and waits for the status; an unreachable host
            // shows up here as an IOException.
            int lResponsecode = lconnection.getResponseCode();
            Log.d(ConfigurationManager.TAG, "responseCode = " + lResponsecode);

            if (lResponsecode != HttpURLConnection.HTTP_OK) {
                throw new SmartMobilityException("Authentication failed. Check Response code", lResponsecode);
            }
            
            lconnection.disconnect();

        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw new SmartMobilityException("Uable to write Message to http Connection : " + ioe.getMessage(),
                        ConfigConstants.IOException);
        }

    }

    /**
     * Send an XML stream to the config server.
     * 
     * @param url Config server URL
     * @param xml An XML stream
     * @throws SmartMobilityException
     */
    @SuppressWarnings("deprecation")
    byte[] sendData(final String url, byte[] xml) throws SmartMobilityException {
        // Returns the full body of a 200 reply. 403 and 404 fail at once; other statuses and I/O
        // errors are retried, and on the fourth attempt the failure is thrown with the status or
        // ConfigConstants.IOException as its code.
        if (TetherManager.printLog)
            Log.d(ConfigurationManager.TAG, "111sendData(String Url, byte[] Xml)\nurl = " + url + "\n");

        if (xml != null) {
            if (TetherManager.printLog)
                Log.d(ConfigurationManager.TAG, "xml: " + new String(xml));
        }

        // Create a URL object
        URL urlObject = null;
        try {
            // Parsed once outside the loop, so a bad URL fails before any attempt and every retry
            // reuses the same URL object.
            urlObject = new URL(url);
        } catch (MalformedURLException e) {
            throw new SmartMobilityException("Invalid URL", ConfigConstants.MalformedURLException);
        }

        for (int i = 0; i < MAX_ATTEMPTS; i++) {
            Log.d(ConfigurationManager.TAG, " Retry Attempt:" + (i + 1));
            // No pause before the first attempt; for i = 1, 2, 3 the delay is (i + 1) * 1500 ms.
            if ((i + 1) > 1) {
                int delayMillis = (i + 1) * 1500;
                // sleeping for delay time
                try {
                    Thread.sleep(delayMillis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if ((i + 1) > MAX_ATTEMPTS)
                break;

            try {
                // open a URL connection
                HttpURLConnection connection = (HttpURLConnection)urlObject.openConnection();

                if (xml == null) {
                    connection.setRequestMethod("GET");
                } else {
                    connection.setRequestMethod("POST");
                }
                connection.setDoInput(true);
                connection.setUseCaches(false);
                // Only the connect phase is limited to 60 s; no read timeout is set here.
                connection.setConnectTimeout(60000); // timeout of 1 minutes

                if (xml != null) {
                    // Request Headers
                    connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                    connection.setRequestProperty("Content-Length", Integer.toString(xml.length));
                    connection.setDoOutput(true);

                    // The body must be written before getResponseCode, which completes the
                    // request.
                    connection.getOutputStream().write(xml, 0, xml.length);
                }

                int lResponsecode = connection.getResponseCode();
                Log.d(ConfigurationManager.TAG, "lResponsecode" + lResponsecode);

                if (lResponsecode == HttpURLConnection.HTTP_OK) {
                    InputStream input = null;
                    try {
                        input = connection.getInputStream();
                        if (input != null) {
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            byte data[] = new byte[4096];

                            int count = -1;
                            // Copies the reply in 4096-byte chunks until end of stream, where read
                            // returns -1.
                            while ((count = input.read(data)) > 0) {
                                buffer.write(data, 0, count);
                            }
                            return buffer.toByteArray();
                        }
                    } catch (IOException e) {
                        // A read failure on attempts 1 to 3 starts a new attempt with a fresh
                        // connection.
                        if (i + 1 >= MAX_ATTEMPTS) {
                            e.printStackTrace();
                            throw new SmartMobilityException("Input Stream problem : " + e.getMessage(),
                                    ConfigConstants.IOException);
                        }
                        continue;
                    } finally {
                        if (input != null) {
                            try {
                                input.close();
                            } catch (IOException e) {
                                if (i + 1 >= MAX_ATTEMPTS) {
                                    e.printStackTrace();
                                    throw new SmartMobilityException("Input Stream problem : " + e.getMessage(),
                                            ConfigConstants.IOException);
                                }
                                continue;
                            }
                            connection.disconnect();
                        } else if ((i + 1) < MAX_ATTEMPTS) {
                            continue;
                        }
                    }
                    return null;
                } else if (lResponsecode != HttpURLConnection.HTTP_NOT_FOUND
                        && lResponsecode != HttpURLConnection.HTTP_FORBIDDEN && (i + 1) < MAX_ATTEMPTS) {
                    // Other statuses, e.g. 500 on attempt 2, move on to the next attempt.
                    continue;
                }
                // Reached for 403 or 404 on any attempt, or for any non-200 status on the fourth.
                throw new SmartMobilityException("Invalid HttpResponseCode", lResponsecode);

            } catch (IOException ioe) {
                // Connection and write failures are retried the same way, with the pause above.
                if (i + 1 >= MAX_ATTEMPTS) {
                    ioe.printStackTrace();
                    throw new SmartMobilityException("Response Code Error : " + ioe.getMessage(),
                            ConfigConstants.IOException);
                } else {
                    continue;
                }
            }

        }
        return xml;
    }

    /**
     * Null key and trust managers make SSLContext use the platform defaults. The build runs only
     * while the cached factory is null; a failure is printed and leaves the global default
     * untouched.
     */
    private void getSocketFactory() {
        if (fSslSocketFactory == null) {
            try {
                // Use the platform's default trust managers
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, null, new SecureRandom());
                fSslSocketFactory = sc.getSocketFactory();

                // Process-wide: every HttpsURLConnection created later uses this factory unless it
                // sets its own.
                HttpsURLConnection.setDefaultSSLSocketFactory(fSslSocketFactory);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
