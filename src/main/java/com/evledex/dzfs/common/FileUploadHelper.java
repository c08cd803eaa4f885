/*
 * Uploads a file as a single multipart/form-data POST and reports progress through EventBus.
 * uploadZipFileForce streams the file in 1 KB chunks and posts an UploadModel after each chunk,
 * with progress scaled to 0–93. It then posts 95 while it waits for the reply and parses the JSON
 * answer. Its finally block posts SUCCESS at 100 or FAIL at the last progress. The same
 * UploadModel instance is posted every time, so a subscriber that keeps it sees later changes. The
 * returned UploadResultBean is filled in only when the server reports success.
 */
package com.evledex.dzfs.common;

import android.util.Log;

import com.evledex.dzfs.entity.UploadModel;
import com.evledex.dzfs.entity.UploadResultBean;

import de.greenrobot.event.EventBus;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 上传zip文件的处理帮助类<br/>
 * 
 */
public class FileUploadHelper {
	private static String tag = "HttpUtils";
	private static String multipart_form_data = "multipart/form-data";
	private static String twoHyphens = "--";
	/**
	 * Must match the boundary in the Content-Type header and the delimiters written before the
	 * file and after it.
	 */
	private static String boundary = "*****";
	private static String lineEnd = "\r\n";

	public static UploadResultBean uploadZipFileForce(String url, File uploadFile) {
		UploadResultBean uploadResultBean = new UploadResultBean();
		int connectTimeout = 10 * 1000;
		// Two minutes, so the server has time to save the data after the body is sent before the
		// reply is read.
		int readTimeout = 120000;
		HttpURLConnection con = null;
		FileInputStream fStream = null;
		DataOutputStream outputStream = null;
		boolean isOk = false;
		int progress = 0;
		UploadModel uploadModel = new UploadModel(progress);
		uploadModel.setFileName(uploadFile.getName());
		try {
			URL urlObj = new URL(url);
			con = (HttpURLConnection) urlObj.openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setConnectTimeout(connectTimeout);
			con.setReadTimeout(readTimeout);
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Charset", "UTF-8");
			con.setRequestProperty("Content-Type", multipart_form_data + ";boundary=" + boundary);
			outputStream = new DataOutputStream(con.getOutputStream());
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			// The single part is named upfile; no filename or content-type header is sent for it.
			outputStream.writeBytes("Content-Disposition: form-data; " + " name=\"upfile\"" + lineEnd);
			// The empty line ends the part headers; the raw file bytes follow.
			outputStream.writeBytes(lineEnd);
			int bytesRead, bufferSize;
			byte[] buffer;
			fStream = new FileInputStream(uploadFile);
			bufferSize = 1024;
			buffer = new byte[bufferSize];
			long total = uploadFile.length();
			int count = 0;
			while ((bytesRead = fStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
				outputStream.flush();
				count += bytesRead;
				// The upload stage covers 0–93. For example, with a 10,240-byte file, after five
				// 1024-byte chunks count is 5120 and progress is 5120*93/10240 = 46. The float
				// math keeps fractions until the final cast.
				progress = (int) ((count * 93f) / total);
				uploadModel.setState(UploadModel.State.UPLOADING);
				uploadModel.setProgress(progress);

				EventBus.getDefault().post(uploadModel);
			}
			// The CRLF and then --*****-- close the multipart body.
			outputStream.writeBytes(lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			outputStream.flush();
			uploadModel.setProgress(95);
			uploadModel.setMessage("正在等待服务器保存数据");
			EventBus.getDefault().post(uploadModel);
			// The reply is read here, and this blocks until the server answers, bounded by the
			// read timeout.
			InputStream is = con.getInputStream();
			int ch;
			StringBuffer b = new StringBuffer();
			// Each byte is appended as one char, without charset decoding.
			while ((ch = is.read()) != -1) {
				b.append((char) ch);
			}
			JSONObject jsonobject = new JSONObject(b.toString());
			// A missing flag or a non-JSON reply throws here and is caught below, so the result
			// bean stays unfilled and a FAIL event is posted.
			isOk = jsonobject.getBoolean("sussess");
			if (isOk) {//answer is success
				uploadResultBean.gongdanId=jsonobject.getString("gongdanId");
				uploadResultBean.iCode=Constant.UPLOAD_ZIP_SUCCESS;
				uploadResultBean.msg="工单上传成功";
			}
		} catch (ConnectException e) {
			Log.e(tag, "网络异常，mess=" + e.getMessage(), e);
		} catch (Exception e) {
			Log.e(tag, "工单上传失败，mess=" + e.getMessage(), e);
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fStream != null) {
				try {
					fStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (con != null) {
				try {
					con.disconnect();
				} catch (Exception e) {
				}
			}
			// Posted after the streams and the connection are closed, and also after an exception,
			// so subscribers always receive a final state.
			if (isOk) {
				uploadModel.setProgress(100);
				uploadModel.setState(UploadModel.State.SUCCESS);
				EventBus.getDefault().post(uploadModel);
			} else {
				uploadModel.setProgress(progress);
				uploadModel.setState(UploadModel.State.FAIL);
				EventBus.getDefault().post(uploadModel);
			}
		}
		return uploadResultBean;
	}

}
