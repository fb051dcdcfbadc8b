package com.ixrerex.netswipe.sdk.remote;

import android.content.Context;
import android.os.AsyncTask;

import com.ixrerex.netswipe.sdk.core.NetswipeCardInformation;
import com.ixrerex.netswipe.sdk.enums.BackofficeResult;
import com.ixrerex.netswipe.sdk.enums.InitStep;
import com.ixrerex.netswipe.sdk.ocr.LibLoader;
import com.ixrerex.netswipe.sdk.util.crypto.StringDecryptor;
import com.ixrerex.netswipe.sdk.json.SafeJsonObject;
import com.ixrerex.netswipe.sdk.util.json.SafeJsonParser;
import com.ixrerex.netswipe.sdk.log.Logger;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

class OcrScanTask extends AsyncTask<Void, Void, Boolean>
{
  final RemoteManager manager;


  OcrScanTask(RemoteManager manager)
  {
    this.manager = manager;
  }


  protected Boolean doInBackground(Void... voids)
  {
    manager.state = InitStep.INITIATE_OCR_SCAN_CALL_PENDING;
    boolean success = true;
    String contentReceived;
    SafeJsonObject json = null;
    SafeJsonParser parser = null;
    SafeJsonParser pollParser = null;
    SafeJsonObject pollJson = null;

    try
    {
      String urlPrefix = StringDecryptor.decode(new byte[]{}, -2501886002573854064L);
      String urlSuffix = StringDecryptor.decode(new byte[]{}, 7121953110498230557L);
      HttpPost post = new HttpPost(urlPrefix+this.manager.endpoint+urlSuffix);
      MultipartEntity httpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
      SafeJsonObject imageMetaData = new SafeJsonObject();
      imageMetaData.put("sdk-platform", "Android");
      imageMetaData.put("sdk-version", "1.7.0");
      imageMetaData.put("manufacturer", android.os.Build.MANUFACTURER);
      imageMetaData.put("model", android.os.Build.MODEL);
      imageMetaData.put("software-version", android.os.Build.VERSION.RELEASE);
      imageMetaData.put("software-build-number", android.os.Build.DISPLAY);
      imageMetaData.put("kernel-version", System.getProperty("os.version"));
      Context context = this.manager.context;

      imageMetaData.put("cpuCount", LibLoader.getCpuCount(context));
      imageMetaData.put("cpuFamily", LibLoader.getCpuFamily(context));
      imageMetaData.put("cpuFeatures", LibLoader.getCpuFeatures(context));

      if (this.manager.location != null)
      {
        imageMetaData.put("latitude", this.manager.location.getLatitude());
        imageMetaData.put("longitude", this.manager.location.getLongitude());
      }
      else
      {
        imageMetaData.put("latitude", "0");
        imageMetaData.put("longitude", "0");
      }

      httpEntity.addPart("mobileDeviceDetail", new StringBody(imageMetaData.toString()));
      httpEntity.addPart("merchantApiToken", new StringBody(this.manager.merchantApiToken));
      httpEntity.addPart("merchantApiSecret", new StringBody(this.manager.merchantApiSecret));
      String fingerPrint = LibLoader.getDeviceId(this.manager.context);
      httpEntity.addPart("digitalFingerprint", new StringBody(fingerPrint));
      httpEntity.addPart("sessionId", new StringBody(this.manager.sessionId));
      httpEntity.addPart("requestVersion", new StringBody("2"));
      httpEntity.addPart("merchantReportingCriteria", new StringBody(this.manager.merchantReportingCriteria));
      httpEntity.addPart("expiryRequired", new StringBody(String.valueOf(this.manager.expiryRequired)));
      SafeJsonObject ocrRequest = new SafeJsonObject();
      ocrRequest.put("roi_left_margin", 0.0675D);
      ocrRequest.put("roi_right_margin", 0.0675D);
      ocrRequest.put("roi_top_margin", 0.138D);
      ocrRequest.put("roi_bottom_margin", 0.138D);
      ocrRequest.put("roi_horizontal_deviation", 0.06D);
      ocrRequest.put("roi_vertical_deviation", 0.08D);
      ocrRequest.put("ldp_top_line_weight_threshold", 90D);
      ocrRequest.put("ldp_bottom_line_weight_threshold", 90D);
      ocrRequest.put("ldp_left_line_weight_threshold", 54D);
      ocrRequest.put("ldp_right_line_weight_threshold", 54D);
      ocrRequest.put("lines_hard_threshold", 3.25D);
      ocrRequest.put("lines_soft_threshold", 3.25D);
      ocrRequest.put("lines_alpha", 0.85D);
      ocrRequest.put("corners_hard_threshold", 1.5D);
      ocrRequest.put("corners_soft_threshold", 1.5D);
      ocrRequest.put("corners_alpha", 0.2D);
      ocrRequest.put("frame_time_base_distance", 0.04D);
      ocrRequest.put("focus_score_hard_threshold", 150);
      ocrRequest.put("run_logo_detection", 0);
      ocrRequest.put("run_corner_detection", 0);
      ocrRequest.put("ocrBuildNumber", "1.11.0");
      httpEntity.addPart("mobileOcrRequest", new StringBody(ocrRequest.toString()));

      SafeJsonObject cameraDeviceDetail = new SafeJsonObject();
      cameraDeviceDetail.put("cameraPosition", this.manager.cameraPosition);
      cameraDeviceDetail.put("orientationMode", this.manager.orientationMode);
      cameraDeviceDetail.put("imageSize", this.manager.imageSize);
      cameraDeviceDetail.put("flashMode", this.manager.flashMode);
      httpEntity.addPart("cameraDeviceDetail", new StringBody(cameraDeviceDetail.toString()));

      ByteArrayBody imageData = new ByteArrayBody(this.manager.imageData, "image");
      httpEntity.addPart("mobileOCRImage", imageData);
      post.setEntity(httpEntity);
      HttpResponse response = this.manager.httpClient.execute(post);
      this.manager.imageData = null; // drop reference to the sent image
      InputStreamReader reader = new InputStreamReader(response.getEntity().getContent());
      char[] buffer = new char[1024];
      StringBuilder readerContent = new StringBuilder();
      int counter;

      while ((counter = reader.read(buffer, 0, buffer.length)) >= 0)
      {
        readerContent.append(buffer, 0, counter);
        Arrays.fill(buffer, '\u0000');
      }

      reader.close();
      response.getEntity().consumeContent();
      parser = new SafeJsonParser(readerContent);
      json = (SafeJsonObject) parser.parse();
      StringBuilder contentRef = json.getStringBuilder("status");
      Logger.debug("RemoteManager", "INITIATE_OCR_SCAN_CALL got response: " + contentRef);

      if (this.manager.statusMatches(contentRef, ""))
      {
        StringBuilder ocrStatus = json.getStringBuilder("ocrStatus");
        String requestReference = json.getStringBuilder("requestReference").toString();
        StringBuilder cardNumberRef = json.optStringBuilder("cardNumber", null);
        StringBuilder cardExpiryMonth = json.optStringBuilder("cardExpiryMonth", null);
        StringBuilder cardExpiryYear = json.optStringBuilder("cardExpiryYear", null);
        boolean expiryInfoRetrieved = this.manager.expiryRequired && cardExpiryMonth != null && cardExpiryYear != null;
        manager.listener.onRequestReference(requestReference);
        Logger.debug("RemoteManager", "OCR_STATUS got response: " + ocrStatus);

        if (this.manager.statusMatches(ocrStatus, "OCR_SUCCESS"))
        {
          NetswipeCardInformation cardInformation = new NetswipeCardInformation(this.manager.supportedCardTypes);
          cardInformation.setCardNumber(cardNumberRef);
          if (expiryInfoRetrieved) {
            cardInformation.setExpiryDateMonth(cardExpiryMonth);
            cardInformation.setExpiryDateYear(cardExpiryYear);
          }
          manager.state = InitStep.INITIATE_OCR_SCAN_CALL_FINISHED;
          if (!manager.cancelled && !isCancelled()) {
            this.manager.listener.onOcrSuccess(cardInformation, requestReference, expiryInfoRetrieved);
          }
        }
        else if (this.manager.statusMatches(ocrStatus, ""))
        {
          this.manager.listener.onNoOcrResult();
        }
        else if (this.manager.statusMatches(ocrStatus, "OCR_ERROR"))
        {
          manager.state = InitStep.INITIATE_OCR_SCAN_CALL_PENDING_AND_POLLING;
          String pollUrlPrefix = StringDecryptor.decode(new byte[]{}, -2501886002573854064L);
          String pollUrlSuffix = StringDecryptor.decode(new byte[]{}, -977007590278458498L);
          HttpPost httpPost = new HttpPost(pollUrlPrefix+this.manager.endpoint+pollUrlSuffix);
          List<BasicNameValuePair> postValues = new ArrayList<BasicNameValuePair>();
          postValues.add(new BasicNameValuePair("merchantApiToken", manager.merchantApiToken));
          postValues.add(new BasicNameValuePair("merchantApiSecret", manager.merchantApiSecret));
          postValues.add(new BasicNameValuePair("requestReference", requestReference));
          httpPost.setEntity(new UrlEncodedFormEntity(postValues, "UTF-8"));
          BackofficeResult fetchOcrResultsStatus = BackofficeResult.PENDING;
          NetswipeCardInformation partialResult = new NetswipeCardInformation(this.manager.supportedCardTypes);
          long previousPollingTime = 0L;

          while (fetchOcrResultsStatus == BackofficeResult.PENDING && !manager.cancelled && !isCancelled())
          {
            if (previousPollingTime == 0)
            {
              Thread.sleep(5000L);
            }

            previousPollingTime = System.currentTimeMillis();
            response = this.manager.httpClient.execute(httpPost);
            reader = new InputStreamReader(response.getEntity().getContent());
            readerContent = new StringBuilder();

            while ((counter = reader.read(buffer, 0, buffer.length)) >= 0)
            {
              readerContent.append(buffer, 0, counter);
              Arrays.fill(buffer, '\u0000');
            }

            reader.close();
            response.getEntity().consumeContent();
            pollParser = new SafeJsonParser(readerContent);
            pollJson = (SafeJsonObject) pollParser.parse();
            contentRef = pollJson.getStringBuilder("status");

            if (this.manager.statusMatches(contentRef, "TIMEOUT"))
            {
              fetchOcrResultsStatus = BackofficeResult.TIMEOUT;
            }
            else
            {
              String ocrScanResults = pollJson.getStringBuilder("httpOcrRequestStatus").toString();

              if (ocrScanResults.equals(""))
              {
                partialResult.setCardNumber(pollJson.getStringBuilder("cardNumber"));

                if (expiryInfoRetrieved)
                {
                  partialResult.setExpiryDateMonth(pollJson.getStringBuilderOrEmpty("cardExpiryMonth"));
                  partialResult.setExpiryDateYear(pollJson.getStringBuilderOrEmpty("cardExpiryYear"));
                }

                fetchOcrResultsStatus = BackofficeResult.OK;
              }
              else if (ocrScanResults.equals("NOT_READABLE"))
              {
                fetchOcrResultsStatus = BackofficeResult.NOT_READABLE;
              }
              else if (ocrScanResults.equals("PENDING"))
              {
                fetchOcrResultsStatus = BackofficeResult.PENDING;
              }
              else
              {
                fetchOcrResultsStatus = BackofficeResult.UNKNOWN;
              }
            }

            if (!manager.cancelled && !isCancelled())
            {
              manager.listener.onOcrProgress(pollJson.getInt("nrOfProgressEvents"), fetchOcrResultsStatus, partialResult, requestReference, expiryInfoRetrieved);

              if (fetchOcrResultsStatus == BackofficeResult.PENDING)
              {
                long elapsed = System.currentTimeMillis() - previousPollingTime;
                long minPollInterval = 2000L;

                if (elapsed < minPollInterval)
                {
                  Thread.sleep(minPollInterval - elapsed);
                }
              }
            }
          }
        }
        else
        {
          throw new Exception("unknown ocrStatus: " + ocrStatus);
        }
      }
      else if (this.manager.statusMatches(contentRef, "ERROR"))
      {
        success = false;
        contentReceived = json.optString("errorText", "");
        throw new Exception(contentReceived);
      }
      else
      {
        success = false;
        throw new Exception("requestStatus: " + contentRef);
      }
    }
    catch (InterruptedException ex)
    {
      success = false;
    }
    catch (Exception ex)
    {
      success = false;

      if (!manager.cancelled && !isCancelled())
      {
        manager.handleError(ex);
      }
    }

    if (parser != null)
    {
      parser.release();
    }

    if (json != null)
    {
      json.clearStringValues();
    }

    if (pollParser != null)
    {
      pollParser.release();
    }

    if (pollJson != null)
    {
      pollJson.clearStringValues();
    }

    return success;
  }
}
