package com.dravatec.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.http.AndroidHttpClient;
import android.util.Log;
import com.dravatec.utilities.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class SyncActivity extends Activity {
  static Charset utf8Charset = Charset.forName("UTF-8");
  /**
   * When null, requests are sent without an OAuth signature.
   */
  private OAuthConsumer mOAuthConsumer = null;
  
  /**
   * Uploads a file and parses the server response as JSON.
   * @param fileName title of the file
   * @param file file to upload
   * @param _post_url url to post to
   * @return the parsed response, or null if it could not be parsed
   * @throws MitiServerErrorException
   */
  protected JSONObject postDataAndGetJsonResponse(String fileName, File file, String _post_url) throws MitiServerErrorException {
    JSONObject object = null;
    
    String response = postData(null,null,fileName, file, null, _post_url);
    
    try {
      object = new JSONObject(response);
    } catch (JSONException e) {
      String logMessageParam = response;
      if (logMessageParam.length() > 2 && logMessageParam.length() != 0)
        logMessageParam = logMessageParam.substring(0, Math.min(10000, logMessageParam.length() - 1));
      Log.e("DravaTec.SyncActivity", "Failed parsing result as JSON, server response was: \"" + response + "\" (length: " + response.length() + ")", e);
    }
    
    // Null when the response could not be parsed as JSON.
    return object;
  }
  
  protected byte[] gzipCompress(InputStream in) throws IOException {
    ByteArrayOutputStream arr = new ByteArrayOutputStream();
    GZIPOutputStream zipper = new GZIPOutputStream(arr);
    
    Util.writeStreamToStream(in, zipper);
    
    return arr.toByteArray();
  }
  
  protected String postData(String[] namePair, String[] valuePair,
      String fileName, File file, JSONObject json, String _post_url)
      throws MitiServerErrorException {
    final ObjectHolder slurpedData = new ObjectHolder();
    postDataGetStream(namePair, valuePair, fileName, file, json, _post_url, new StreamProcessor() {
      @Override
      public void processStream(InputStream inputStream) {
        slurpedData.value = Util.slurp(inputStream);
      }
    });
    // Null if the processor never stored a value.
    return slurpedData.value != null ? (String) slurpedData.value : null;
  }
  
  /**
   * Make an HTTP(s) Post request. Exactly one of the name/value pairs, the file or the json must be given.
   * @param namePair names of the form fields to include in the request
   * @param valuePair values of the form fields to include in the request
   * @param fileName title of file
   * @param file file to include as multipart data
   * @param json json to send as the request body
   * @param _post_url url to post to
   * @param processor function that receives the response input stream
   * @throws MitiServerErrorException
   */
  protected void postDataGetStream(
      String[] namePair, String[] valuePair, String fileName,
      File file, JSONObject json, String _post_url, StreamProcessor processor
      ) throws MitiServerErrorException {
    int c = 0;
    if (namePair != null && valuePair != null) c++;
    if (fileName != null && file != null) c++;
    if (json != null) c++;
    // Exactly one payload kind must be given: both name and value arrays, both fileName and file,
    // or json. namePair needs at least valuePair.length entries, since the loop below indexes it
    // by valuePair's length.
    Util.assertTrue(c == 1);
    
    // A new client is created per request and always closed in the finally block, even when an
    // exception is thrown.
    AndroidHttpClient httpclient = AndroidHttpClient.newInstance("DravaTec.Android");
    try {
      HttpEntity entity;
      
      if (namePair != null && valuePair != null) {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(valuePair.length);
        for (int i=0;i<valuePair.length;i++)
          nameValuePairs.add(new BasicNameValuePair(namePair[i], valuePair[i]));
        
        UrlEncodedFormEntity entity0 = new UrlEncodedFormEntity(nameValuePairs);
        
        InputStream in = entity0.getContent();
        byte[] gzippedContent = gzipCompress(in);
        ByteArrayEntity gzippedEntity = new ByteArrayEntity(gzippedContent);
        // Tells the server the body is gzip-compressed and must be inflated before the form fields
        // are read.
        gzippedEntity.setContentEncoding("gzip");
        gzippedEntity.setContentType("application/octet-stream; " + entity0.getContentType());
        entity = gzippedEntity;
      } else if (fileName != null && file != null) {
        byte[] gzippedContent = gzipCompress(new FileInputStream(file));
        // The file is gzipped whole before it becomes a multipart part, and the part's file name
        // gets a ".gz" suffix.
        InputStreamBody body = new InputStreamBody(new ByteArrayInputStream(gzippedContent), fileName + ".gz");
        
        MultipartEntity entity0 = new MultipartEntity();
        entity0.addPart("title", new StringBody(fileName, Charset.forName("UTF-8")));
        entity0.addPart("fileToUpload", body);
        entity = entity0;
      } else {
        String content = json.toString();
        ByteArrayOutputStream arr = new ByteArrayOutputStream();
        GZIPOutputStream zipper = new GZIPOutputStream(arr);
        zipper.write(content.getBytes());
        // Closing the GZIP stream before toByteArray writes the gzip trailer, so the array holds a
        // complete gzip body.
        zipper.close();
        byte[] gzippedContent = arr.toByteArray();
        ByteArrayEntity entity0 = new ByteArrayEntity(gzippedContent);
        entity0.setContentEncoding("gzip");
        entity0.setContentType("application/octet-stream; " + "application/json");
        entity = entity0;
      }
      
      HttpPost httppost = new HttpPost(_post_url);
      // Asks the server for a gzip-compressed response.
      httppost.addHeader("Accept-Encoding", "gzip");
      httppost.setEntity(entity);
      
      if (mOAuthConsumer != null) {
        // Signing happens after the entity and the Accept-Encoding header are set, so the
        // signature covers the request as it is sent.
        mOAuthConsumer.sign(httppost);
        
        Log.d("DravaTec.SyncActivity", "Sending signed POST request to " + _post_url);
      } else {
        Log.d("DravaTec.SyncActivity", "Sending unsigned POST request " + _post_url);        
      }
      HttpResponse response = httpclient.execute(httppost);
      Header[] hd = response.getAllHeaders();
      if (hd.length > 0) {
        for (int i=0;i<hd.length;i++) {
          Log.d("DravaTec.SyncActivity", hd[i].getName() + ": " + hd[i].getValue());
        }
      }
      HttpEntity responseEntity = response.getEntity();

      InputStream inputStream = responseEntity.getContent();
      Header contentHeader = response.getFirstHeader("Content-Encoding");
      
      // The body is inflated only when the server reports gzip Content-Encoding; otherwise the raw
      // stream is passed on.
      if (contentHeader != null && contentHeader.getValue().equalsIgnoreCase("gzip"))
          inputStream = new GZIPInputStream(inputStream);

      // The response stream is only usable inside processStream; the client is closed in the
      // finally block right after, so the processor must read everything it needs before
      // returning.
      processor.processStream(inputStream);
    } catch (ClientProtocolException e) {
      Log.d("DravaTec.SyncActivity", "Caught exception, generating MitiServerErrorException");
      e.printStackTrace();
      // Every transport, protocol or signing failure becomes a MitiServerErrorException with error
      // code 0.
      throw new MitiServerErrorException("Server error", "Error connecting to Miti server (ClientProtocolException)", 0);
    } catch (IOException e) {
      Log.d("DravaTec.SyncActivity", "Caught exception, generating MitiServerErrorException");
      e.printStackTrace();
      throw new MitiServerErrorException("Server error", "Error connecting to Miti server (IOException)", 0);
    } catch (OAuthException e) {
      e.printStackTrace();
      throw new MitiServerErrorException("Server error", "Error connecting to Miti server (OAuthException)", 0);
    } finally {
      httpclient.close();
    }
  }
  
  public void updateMessageDigest(MessageDigest digest, String s) {
    // Strings are hashed as UTF-8 bytes, so the digest does not depend on the platform's default
    // charset.
    digest.update(s.getBytes(utf8Charset));
  }
  
  public void updateMessageDigest(MessageDigest digest, byte[] b) {
    digest.update(b);
  }
  
  public static class MitiServerErrorException extends Exception {
    public String mErrorTitle;
    public String mErrorMessage;
    public int mErrorCode;
    
    MitiServerErrorException(String errorTitle, String errorMessage, int errorCode) {
      mErrorTitle = errorTitle;
      mErrorMessage = errorMessage;
      mErrorCode = errorCode;
    }
  }
  
  public static class Result {
    public String result;
    public String message;
    public boolean success;
    public int messageId;
  }

  /**
   * Mutable holder so an anonymous callback can hand back a value.
   */
  static class ObjectHolder {
    public Object value;
  }
  
  /**
   * Callback that receives the response body stream from postDataGetStream.
   */
  interface StreamProcessor {
    public void processStream(InputStream inputStream);
  }
}
