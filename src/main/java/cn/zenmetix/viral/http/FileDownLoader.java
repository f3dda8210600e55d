/*
 * Downloads one URL to a file on an AsyncTask and reports the outcome to a caller's Handler
 * through integer message codes. The internal callbackHandler receives 1 with the percent in arg1,
 * 2 on success, 3 on cancel or interrupt, and 4 on failure. For codes 2 to 4, arg1 holds the
 * task's loadIndex. callbackHandler forwards each message to responseCallbackHandler until release
 * clears it. It also drops downloadTaskObj when a final code belongs to the current task. Each new
 * task takes a higher loadIndex, so late messages from a replaced task cannot clear its successor.
 */
package cn.zenmetix.viral.http;

import android.app.PendingIntent;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import cn.zenmetix.viral.utils.Trace;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class FileDownLoader{
	private String downloadPath;
	
	private FiledownloadTask downloadTaskObj;
	private int loadCount = 0;
	private Handler responseCallbackHandler;
	
	public FileDownLoader(Handler responseHandler) {
		responseCallbackHandler = responseHandler;
	}
	
	public void startDownload(String urlStr, String savePath) {
		// The replaced task may still post a 3, but its older loadIndex keeps that message from
		// clearing the new task reference.
		if (downloadTaskObj != null) downloadTaskObj.cancel(true);
		downloadTaskObj = new FiledownloadTask();
		downloadTaskObj.execute(urlStr, savePath);
		
		// The path is recorded whether or not the download later succeeds.
		downloadPath = savePath;
	}
	
	public String getDownloadPath() {
		return downloadPath;
	}
	
	public void cancelDownload() {
		if (downloadTaskObj != null) {
			downloadTaskObj.cancel(true);
			
			// cancel(true) marks the task cancelled and interrupts it, and setStop makes the next
			// checkStop throw between chunks.
			downloadTaskObj.setStop();
			downloadTaskObj = null;
		}
	}
	
	public void release() {
		synchronized (this) {
			// After this, every forwarded message is dropped, while the running task is still
			// stopped below.
			responseCallbackHandler = null;
		}
		
		if (downloadTaskObj != null) {
			downloadTaskObj.cancel(true);
			downloadTaskObj.setStop();
			downloadTaskObj = null;
		}
	}
	
	//callback
	final private Handler callbackHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			try {
				// Progress is forwarded with its percent in arg1, while final codes are forwarded
				// as empty messages, so the caller sees only the code.
				if (msg.what == 1) {
					if (responseCallbackHandler != null) {
						responseCallbackHandler.obtainMessage(msg.what, msg.arg1, 0).sendToTarget();
					}
				} else {
					if (responseCallbackHandler != null) {
						responseCallbackHandler.sendEmptyMessage(msg.what);
					}
					
					// Only a final code from the current task releases the reference, and a stale
					// index from a replaced task is ignored.
					if (downloadTaskObj != null && downloadTaskObj.loadIndex == msg.arg1) downloadTaskObj = null;
				}	
			} catch (Exception e) {
				
			}
			
			return false;
		}
	});
	
	//make download task
	private class FiledownloadTask extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Taken from the outer counter when the task is constructed, so the first task gets 1, the
		 * next 2, and so on.
		 */
		int loadIndex = ++loadCount;
		volatile boolean isStop = false;
		AndroidHttpClient httpClient;
		
		synchronized public void setStop() {
			isStop = true;
		}
		
		/**
		 * The exception serves only as a stop signal, which the first catch turns into code 3 plus
		 * deletion of the partial file.
		 */
		public void checkStop() throws PendingIntent.CanceledException {
			if (isStop || isCancelled()) throw new PendingIntent.CanceledException();
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			Boolean reValue = false;
			String urls = params[0];
			InputStream input = null;
			HttpEntity entity = null;
			File saveFile = null;
			FileOutputStream fout = null;
			
			httpClient = AndroidHttpClient.newInstance("Android");
			HttpGet getRequest = new HttpGet(urls);
			getRequest.setHeader("Content-Type", "application/force-download");
			getRequest.addHeader("Connection", "Keep-Alive");
			getRequest.addHeader("User-Agent", "Android");
			
			try {
				HttpResponse response = httpClient.execute(getRequest);
				checkStop();
				
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == 200) {
					entity = response.getEntity();
					if (entity != null) {
						checkStop();
						
						// The length is used only for the percentage, and the loop reads until end
						// of stream regardless of it.
						int total = (int) entity.getContentLength();
						int current_length = 0;
						saveFile = new File(params[1]);
						
						if (!saveFile.getParentFile().exists()) {
							saveFile.getParentFile().mkdirs();
						}
						
						input = entity.getContent();
						BufferedInputStream bis = new BufferedInputStream(input);
						byte[] buffer = new byte[8192];
						
						fout = new FileOutputStream(saveFile);						
						while (true) {
							int length = bis.read(buffer);
							// read returns -1 at end of stream, which is the only normal exit from
							// the loop.
							if (length < 0) break;
							checkStop();
							
							fout.write(buffer, 0, length);
							
							current_length = current_length + length;
							// For example, with total 20000, after two 8192-byte reads
							// current_length is 16384, giving 81.92, which truncates to 81.
							int ratio = (int) (((double) current_length / total) * 100);
							publishProgress(ratio);
							
							// A cancel(true) interrupt that arrives during this sleep surfaces as
							// InterruptedException, which also reports 3.
							Thread.sleep(5);
						}
						
						fout.flush();
						fout.close();
						bis.close();
						
						// A download counts as successful only if it was not cancelled and left a
						// non-empty file.
						if (isCancelled() == false && saveFile.length() != 0) reValue = true;
					}
					// A finished read returns here; an empty entity or file goes on to the failure handling below
					if (reValue) return reValue;
				}
			} catch (PendingIntent.CanceledException e) {
				Trace.Error("CanceledException");
				// On cancel or interrupt, code 3 is sent and any partial file is removed.
				callbackHandler.obtainMessage(3, loadIndex, 0).sendToTarget();
				
				if (saveFile != null) saveFile.delete();
			} catch (InterruptedException e) {
				Trace.Error("InterruptedException");
				callbackHandler.obtainMessage(3, loadIndex, 0).sendToTarget();
				
				if (saveFile != null) saveFile.delete();
			} catch(Exception e) {
				// Any other exception, such as an I/O or network error, reports code 4 and removes
				// the partial file.
				callbackHandler.obtainMessage(4, loadIndex, 0).sendToTarget();
				
				if (saveFile != null) saveFile.delete();
				e.printStackTrace();
			} finally {
				// The cleanup runs on every path, including the early successful return above.
				if (httpClient != null) httpClient.close();
				
				if (getRequest != null)	getRequest.abort();
								
				if (fout != null) {
					try {
						fout.close();
					} catch (IOException ignored) {
					}
				}
				
				if (input != null) {
					try {
						input.close();
					} catch (IOException ignored) {
					}
				}
				
				if (entity != null) {
					try {
						entity.consumeContent();
					} catch (IOException ignored) {
					}
				}
			}
			
			if (isCancelled() && saveFile != null) saveFile.delete();
			// A non-200 status or a missing entity raises no exception, so it reaches this point
			// with reValue false and reports code 4 here.
			if (reValue == false && isCancelled() == false) {
				callbackHandler.obtainMessage(4, loadIndex, 0).sendToTarget();
			}

			System.gc();
			return reValue;
		}
		
		protected void onProgressUpdate(Integer... progress) {
			// Runs on the main thread, and the percent travels in arg1 rather than the loadIndex.
			callbackHandler.sendMessage(callbackHandler.obtainMessage(1, progress[0], 0));
		}
	 
		protected void onPostExecute(Boolean result) {
			// onPostExecute is not called for cancelled tasks, so code 2 is sent only for
			// completed downloads.
			if (result) {
				callbackHandler.obtainMessage(2, loadIndex, 0).sendToTarget();
			} else {
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
					httpClient = null;
				}
			}
			
			super.onPostExecute(result);
		}
		
		protected void onCancelled() {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
				httpClient = null;
			}
			
			// This can follow a 3 already posted from doInBackground, so the caller may receive
			// that code more than once.
			callbackHandler.obtainMessage(3, loadIndex, 0).sendToTarget();
			super.onCancelled();
		}
	}
}
