/*
 * Uploads the app log file to an OSS bucket and reports through UploadCallback. onSuccess receives
 * the object name and onFailure a message. If no log file exists, onFailure("没有日志") is called
 * directly on the caller's thread and no upload starts.
 */
package util;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 把日志文件上传到对象存储
 */
public class LogUploader {
    public interface UploadCallback {
        void onSuccess(String result);

        void onFailure(String error);
    }

    public void upload(Context context, String endpoint, String bucketName, String accessKeyId, String secretKey,
                       UploadCallback callback) {
        File logFile = LogFileUtil.getLogFile(context);
        if (!logFile.exists()) {
            callback.onFailure("没有日志");
            return;
        }
        // The object name is logs/, the package name, an underscore and the local time as
        // yyyyMMdd_HHmmss, then .log. Because the name goes down only to the second, two uploads
        // within the same second get the same name.
        String objectName = "logs/" + context.getPackageName() + "_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".log";
        // A new client is built for every upload from the given endpoint and key pair; nothing is
        // kept between calls.
        OSSClient oss = new OSSClient(context.getApplicationContext(), endpoint,
                new OSSPlainTextAKSKCredentialProvider(accessKeyId, secretKey));
        PutObjectRequest request = new PutObjectRequest(bucketName, objectName, logFile.getAbsolutePath());
        // Only the OSS completion callbacks report the outcome; upload returns before the put
        // finishes.
        oss.asyncPutObject(request, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest req, PutObjectResult result) {
                callback.onSuccess(objectName);
            }

            @Override
            public void onFailure(PutObjectRequest req, ClientException clientException, ServiceException serviceException) {
                // A client-side error such as a refused connection supplies its message. Otherwise
                // the service exception's string form is passed, which is "null" if both
                // exceptions are null.
                callback.onFailure(clientException != null ? clientException.getMessage() : String.valueOf(serviceException));
            }
        });
    }
}
