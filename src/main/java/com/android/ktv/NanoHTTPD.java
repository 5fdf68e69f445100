/*
 * A small HTTP/1.1 server. start binds the port and accepts connections on one thread, giving each
 * socket its own thread. handle reads up to the blank line that ends the header and takes the
 * method and path from the request line. It moves any body bytes already read to the front of the
 * buffer and calls serve. The Response is then written back and the socket closed. Subclasses
 * override either serve method; the base answers 404.
 */
package com.android.ktv;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

abstract class NanoHTTPD
{
	public static final String TAG = NanoHTTPD.class.getSimpleName();
	/**
	 * Cap on the header. If a header does not end within these bytes, the connection is closed
	 * with no answer.
	 */
	private static final int HEADER_SIZE = 8192;
	private final int mPort;
	private ServerSocket mServerSocket;

	public interface IHTTPSession
	{
		String getUri();
		Method getMethod();
		InputStream getInputStream();
	}

	public enum Method
	{
		GET, POST, PUT;

		/**
		 * Names outside GET, POST and PUT give null, which reaches serve as the session's method.
		 */
		static Method lookup(String method){
			for(Method m : values()){
				if(m.name().equals(method))
					return m;
			}
			return null;
		}
	}

	public static class Response
	{
		public enum Status
		{
			OK(200, "OK"), PARTIAL_CONTENT(206, "Partial Content"), NOT_FOUND(404, "Not Found");

			private final int mCode;
			private final String mDescription;

			Status(int code, String description){
				mCode = code;
				mDescription = description;
			}
		}

		private final Status mStatus;
		private final String mMimeType;
		private final InputStream mData;
		private final Map<String, String> mHeader = new LinkedHashMap<String, String>();

		public Response(Status status, String mimeType, InputStream data){
			mStatus = status;
			mMimeType = mimeType;
			mData = data;
		}

		/**
		 * Content-Length is the UTF-8 byte count, which can be larger than txt.length() for
		 * non-ASCII text.
		 */
		public Response(Status status, String mimeType, String txt){
			this(status, mimeType, new ByteArrayInputStream(txt.getBytes(StandardCharsets.UTF_8)));
			addHeader("Content-Length", txt.getBytes(StandardCharsets.UTF_8).length + "");
		}

		public void addHeader(String name, String value){
			mHeader.put(name, value);
		}

		private void send(OutputStream out) throws IOException{
			StringBuilder head = new StringBuilder("HTTP/1.1 " + mStatus.mCode + " " + mStatus.mDescription + "\r\n");
			head.append("Content-Type: ").append(mMimeType).append("\r\n");
			for(Map.Entry<String, String> entry : mHeader.entrySet()){
				head.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
			}
			// A stream body carries no Content-Length, so the client finds the end of the body
			// when the socket closes.
			head.append("Connection: close\r\n\r\n");
			out.write(head.toString().getBytes(StandardCharsets.UTF_8));
			while(true){
				// Each pass sizes the buffer by available() and writes what read returned; the
				// loop ends only when read reports -1.
				byte[] buf = new byte[mData.available()];
				int len = mData.read(buf, 0, buf.length);
				if(len < 0)
					break;
				out.write(buf, 0, len);
			}
			out.flush();
		}
	}

	public NanoHTTPD(int port){
		mPort = port;
	}

	/**
	 * stop depends on this having run, since it closes the socket made here.
	 */
	public void start() throws IOException{
		mServerSocket = new ServerSocket(mPort);
		new Thread("NanoHTTPD"){
			@Override
			public void run(){
				try{
					while(true){
						final Socket socket = mServerSocket.accept();
						new Thread("NanoHTTPD request"){
							@Override
							public void run(){
								handle(socket);
							}
						}.start();
					}
				}catch(IOException e){
					Log.d(TAG, "server stopped: " + e);
				}
			}
		}.start();
	}

	public void stop(){
		try{
			// Closing the socket makes the pending accept throw, which ends the accept loop
			// through its catch.
			mServerSocket.close();
		}catch(IOException e){
			Log.e(TAG, "stop:", e);
		}
	}

	public Response serve(IHTTPSession session){
		return new Response(Response.Status.NOT_FOUND, "text/plain", "Not Found");
	}

	// buf holds the body bytes read together with the header, from index 0
	public Response serve(IHTTPSession session, byte[] buf, int headerlength, int alllength){
		return serve(session);
	}

	private void handle(Socket socket){
		try{
			final InputStream in = socket.getInputStream();
			byte[] buf = new byte[HEADER_SIZE];
			int alllength = 0;
			int headerlength = -1;
			while(headerlength < 0 && alllength < buf.length){
				int len = in.read(buf, alllength, buf.length - alllength);
				if(len <= 0)
					break;
				alllength += len;
				headerlength = indexOfHeaderEnd(buf, alllength);
			}
			if(headerlength < 0)
				return;
			// Only the request line is parsed: "GET /a HTTP/1.1" gives method "GET" and uri "/a".
			// A line with no space leaves uri null.
			String[] request = new String(buf, 0, headerlength, StandardCharsets.UTF_8).split("\r\n")[0].split(" ");
			final Method method = Method.lookup(request[0]);
			final String uri = request.length > 1 ? request[1] : null;
			System.arraycopy(buf, headerlength, buf, 0, alllength - headerlength);
			IHTTPSession session = new IHTTPSession(){
				public String getUri(){
					return uri;
				}
				public Method getMethod(){
					return method;
				}
				public InputStream getInputStream(){
					return in;
				}
			};
			serve(session, buf, headerlength, alllength).send(socket.getOutputStream());
		}catch(IOException e){
			Log.d(TAG, "handle: " + e);
		}finally{
			try{
				socket.close();
			}catch(IOException e){
				Log.d(TAG, "close: " + e);
			}
		}
	}

	private static int indexOfHeaderEnd(byte[] buf, int length){
		// Returns the index just after CRLFCRLF, which is the header length. For "GET /
		// HTTP/1.1\r\n\r\n" the match ends at index 17, so 18 is returned.
		for(int i = 3; i < length; i++){
			if(buf[i - 3] == '\r' && buf[i - 2] == '\n' && buf[i - 1] == '\r' && buf[i] == '\n')
				return i + 1;
		}
		return -1;
	}
}
