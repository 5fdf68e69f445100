/*
 * Runs an embedded HTTP server that streams registered input sources to GET clients and feeds
 * uploaded bodies into a registered output sink. serve dispatches by method: POST or PUT to one of
 * two fixed paths goes to copyFile, and GET goes to getPartialResponse. Any other method, or any
 * exception, falls back to the base serve. Streams and the end-of-upload callback live in static
 * fields, so every instance shares them.
 */
package com.android.ktv;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

final class HttpServer extends  NanoHTTPD
{
	public static final String TAG = HttpServer.class.getSimpleName();
	public static final String OUTPUTFILE= "/sdcard/output.raw";
	public static final String OUTPUTFILE_TS= "/sdcard/output.ts";
	private int mPort;
	/**
	 * Adapts a KTVInputStream to InputStream so NanoHTTPD can send it as a response body.
	 */
	private class myInputStream extends InputStream{
		KTVInputStream mKTVInputStream = null;
		
		myInputStream(KTVInputStream file){
			super();
			mKTVInputStream = file;			
		}
		
		@Override
		public int read() throws IOException {
			return 0;
		}
		
		@Override
		public int available(){
			int value = 0;
			
			if(mKTVInputStream != null)
				value = mKTVInputStream.available();
			return (value > 0) ? value:10240;
		}
		
		@Override
		public int read(byte[] data, int offset, int length) throws IOException{
			
			return mKTVInputStream.readDataOfLength(data, length);
		}
	}

	/**
	 * Static, so these lists and the callback are shared by every HttpServer instance.
	 */
	private static List<KTVInputStream> mKTVInputStreamList = new ArrayList<KTVInputStream>();
	private static List<KTVOutputStream> mKTVOutputStreamList = new ArrayList<KTVOutputStream>();
	private static StreamEndCallback mStreamEndCallback = null;
		
	public HttpServer(int port){
		super(port);
		mPort = port;
	}
	
	public int getPort(){
		return mPort;
	}
	
	@Override
	public Response serve( IHTTPSession session, byte[] buf, int headerlength, int alllength)
	{
		try{
			String uri = session.getUri();
			if(uri == null) {
				Log.e(TAG, "url is null");
				return super.serve(session);
			}
			Method method = session.getMethod();

			if (Method.POST.equals(method) || Method.PUT.equals(method)){
				// Upload paths match exactly, ignoring case; any other path gets a 404 message,
				// still sent with status OK.
				if (OUTPUTFILE.equalsIgnoreCase(uri) || OUTPUTFILE_TS.equalsIgnoreCase(uri)) {
					if(!copyFile(session.getInputStream(), buf, headerlength, alllength)){
						return getResponse("Internal Error: Uploading failed");
					}else{
						return getResponse("Success");
					}
				}else{
					return getResponse("Error 404: File not found");
				}
			}
			
			if (Method.GET.equals(method)){
				return getPartialResponse(uri, session);
			}

		}catch(Exception e){
			Log.e(TAG, "HttpServer serve:", e);
		}finally{
			Log.e(TAG, "before return in serve");
		}
		return super.serve(session);
	}

	private Response getPartialResponse(String filename,  IHTTPSession session)
			throws IOException {
		        long start = 0;
		    
				// A URI matching no stream leaves this null, so stream.length() throws; serve
				// catches that and falls back to the base response.
				KTVInputStream stream = getInputStreamByName(filename);
					
				String mimeType = "video/mp4";
				long fileLength = stream.length();
				// The range always spans the whole stream from byte 0: a 5000-byte stream gives
				// Content-Range bytes 0-4999/5000 and Content-Length 5000.
				long end = fileLength - 1;
				// 设置返回给客户端的文件长度
				long contentLength = end - start + 1;

				// 设置状态返回码
				Response res = new Response(Response.Status.PARTIAL_CONTENT, mimeType,  new HttpServer.myInputStream(stream));
				res.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + fileLength);
				res.addHeader("Content-Length", contentLength + "");
				res.addHeader("Accept-Ranges", "bytes");

				return res;

	}

	private boolean copyFile(InputStream in, byte[]  headbuf, int headlength, int alllength)
	{
		try{
			KTVOutputStream output = getKTVOutputStream();
			if(output != null){ 	
				Log.d(TAG, "alllength="+alllength + ",headlength=" + headlength);
				// Body bytes already read along with the headers go first: alllength 1000 and
				// headlength 300 push 700 bytes from the start of headbuf.
				if(headbuf.length > 0 && alllength - headlength > 0){
					output.processData(headbuf, 0, alllength - headlength);
				}
				byte[] buf = new byte[50*1024];
				int len = 0;
				// Copies the rest of the body in 51200-byte chunks until read returns zero or
				// less.
				while((len = in.read(buf)) > 0){
					output.processData(buf, 0, len);
				}			
			
			Log.d(TAG, "read end");
			
			// The end callback runs only after the whole body was passed on; with no output stream
			// registered, nothing is read and true is returned.
			StreamEndCallback callback = getStreamEndCallback();
			if(callback != null){
				callback.callback();
			}
			in.close();
		}
			return true;
		}
		catch (IOException ioe) {
			return false;
		}

	}



	private Response getResponse(String string) 
	{
		return createResponse(Response.Status.OK, "text/plain", string);
	}
	
	public synchronized boolean hasKTVInputStream(){		
		if(mKTVInputStreamList.size() > 0)
			return true;
		else
			return false;
	}
	
	public synchronized void addKTVInputStream(KTVInputStream input){
		mKTVInputStreamList.add(input);
	}
	
	public synchronized void addKTVOutputStream(KTVOutputStream output){
		mKTVOutputStreamList.add(output);
	}
	
	public synchronized void setKTVOutputStreamEnd(StreamEndCallback stream){
		mStreamEndCallback = stream;
	}
	
	private synchronized KTVInputStream getInputStreamByName(String filename){
		KTVInputStream pKTVInputStream = null;
		for(KTVInputStream stream : mKTVInputStreamList)
		{
			// Substring match: the URI /song.mp4 selects a stream named /sdcard/song.mp4; the
			// first match in registration order wins.
			if(stream != null && stream.getFileName().contains(filename)){
				pKTVInputStream = stream;
				break;
			}
		}
		return pKTVInputStream;	
	}
	
	private synchronized  StreamEndCallback getStreamEndCallback(){
		return mStreamEndCallback;
	}


	public synchronized void removeKTVInputStream(KTVInputStream input){
		mKTVInputStreamList.remove(input);
	}
	
	public synchronized void removeKTVOutputStream(KTVOutputStream output){
		mKTVOutputStreamList.remove(output);
	}

	private synchronized KTVOutputStream getKTVOutputStream(){
		KTVOutputStream pKTVOutputStream = null;
		// There is no break, so the last non-null output stream is chosen, or null if none.
		for(KTVOutputStream stream : mKTVOutputStreamList)
		{
			if(stream != null){
				pKTVOutputStream = stream;
			}
		}
		return pKTVOutputStream;	
	}
	
	private Response createResponse(Response.Status status, String mimeType,
			 String   txt){
		
		Response res = new Response(status, mimeType, txt);
		// Every plain-text reply also advertises byte-range support.
		res.addHeader("Accept-Ranges", "bytes");
		return res;
		
	}
}
