/*
 * Drives the game's native engine from the GL render thread and runs three background workers:
 * audio streaming, a TCP connection and a URL download. Most native calls go through the
 * synchronized run_jni dispatcher, which is keyed by an integer code, so calls made through it
 * from these threads are serialized. Volatile flags coordinate the threads: each worker sets its
 * Running flag on start and clears it on exit, and each Stop method raises a MustExit flag and
 * polls. onDrawFrame applies pause and resume, paces frames, renders, and then acts on request
 * bits returned by the native render.
 */
package com.talnetix.exzeus;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class DemoRenderer implements GLSurfaceView.Renderer {

    public exzeus master;
	
	/**
	 * The sound thread sets this on start and clears it only after releasing its AudioTrack.
	 * StopSound polls it.
	 */
	static volatile boolean SoundRunning=false;
	static volatile boolean SoundMustExit=false;
	/**
	 * WantPauseGame is the requested state and GamePaused the applied one, and onDrawFrame
	 * reconciles them. Both start true, so nothing renders until WantPauseGame is cleared.
	 */
	public static volatile boolean GamePaused=true; 
	public static volatile boolean WantPauseGame=true; 
	public static volatile boolean NetworkRunning=false;
	public static volatile boolean NetworkMustExit=false;
	public static volatile boolean DownloadRunning=false;
	public static volatile boolean DownloadMustExit=false;
	/**
	 * Recomputed every frame from bit 4 of the render result, it selects a 16 or 29 ms frame
	 * budget.
	 */
	public static volatile boolean Is60Hz=true;
	
	/**
	 * Holds System.nanoTime from the end of the last pacing sleep. It starts at zero, so the first
	 * frame's elapsed time is huge and it does not sleep.
	 */
	long PreviousTimer = 0;
	
	int Android_Type=0;
	
	Thread SoundThread=null;
	Thread NetworkThread=null;
	Thread DownloadThread=null;
	
	/**
	 * TCP port used by the network thread's socket.
	 */
	int NetworkPort=8080; 
	public float accelX;
	public float accelY;
	public float accelZ;

	private static native int	nativeInit();
    private static native void	nativeResize(int w, int h);
    private static native int	nativeRender(float accelX, float accelY,float accelZ,int BackPressed);
    private static native int   MusicFillBuffer(byte[] buffer);
    private static native int   InLoadingNow();
    private static native int   nativeSetQuit();	
    private static native void 	touch(int x, int y,int what_event);
    private static native void  nativeInitConnection();
    private static native void  nativeFreeConnection();
    private static native int   nativeProcessConnection(byte[] _BufferRead,byte[] _BufferWrite,int _TotalRead,int _MaxSize);
    private static native int   nativeProcessNeedWrite();
    private static native int   nativeProcessNetwork();
    private static native int   nativeErrorConnection();
    private static native void  nativeSetNetworkTaskResult(int aresult);    
    private static native void  nativeGetIpAdress(byte[] adress);
    private static native void  nativeAcceptEula();
    private static native void  nativeProcessConnectionDownload(byte[] _BufferRead,int _TotalRead);
    private static native void  nativeGetIpAdressDownload(byte[] adress);
    
    private static native void  nativeSetOriginalSizeScreen(int width,int height);
	private static native void  checkfile(String mFilename);
    
    /**
     * These buffers are shared with native code through run_jni. Worker threads allocate them on
     * start and null them on exit, and BufferRead and IpAdress are used by both the network and
     * download threads.
     */
    static byte BufferSound[];
    static byte BufferRead[];
    static byte BufferWrite[];
    static byte IpAdress[];
    
    /**
     * Blocks the caller in one-second polls until the sound thread clears SoundRunning, with no
     * timeout.
     */
    public void StopSound()
    {
    	
    	if (SoundRunning==true)
    	{
    		SoundMustExit=true;
    		
    		while (SoundRunning==true)
    		{
	    		try 
	    		{
	    			Thread.sleep(1000);
	    		} 
	    		catch (InterruptedException e) 
	    		{
	    			e.printStackTrace();
	    		}
    		}
    	}
    	// Cleared whether or not a thread was running.
    	SoundThread=null;
    }
    
    public void StartSound()
    {
    	SoundMustExit=false;	
    	SoundThread=null;
        
    	SoundThread = new Thread(new Runnable() 
        {
                    
                           
            public void run() 
            {
            	
            	final int sampleFrequency = 22050;
                final int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
                final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
                int Nb;
                int NbToWrite;
                int BaseBuffer;
                
                SoundRunning=true;

                final int minSize =AudioTrack.getMinBufferSize(sampleFrequency,channelConfiguration, audioEncoding);
                
                final AudioTrack audioTrack =new AudioTrack(AudioManager.STREAM_MUSIC,sampleFrequency, channelConfiguration,audioEncoding, minSize,AudioTrack.MODE_STREAM);
                
                // The AudioTrack gets the full minimum size, while the transfer buffer is capped
                // at 8192 bytes.
                if (minSize>8192)
                	BufferSound= new byte[8192];
                else
                	BufferSound= new byte[minSize];
                
                audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
                audioTrack.play();
                
                while(!SoundMustExit) 
                {
                	// Outside loading, the fill goes through run_jni code 1 so it is serialized
                	// with rendering. During loading, MusicFillBuffer is called directly.
                	if (InLoadingNow()==0)
                		Nb = run_jni(1, 0, 0, 0);
                	else
                		Nb = MusicFillBuffer(BufferSound);
                	
                    if (Nb>0)
                    {
                    	BaseBuffer=0;
                    	// Nb is a count of 16-bit samples
                    	NbToWrite =Nb*2;
                        // Repeats until every byte is accepted, advancing the offset by the count
                        // each write reports. An error code ends the chunk.
                        while (NbToWrite>0)
                        {
                        	Nb=audioTrack.write(BufferSound, BaseBuffer, NbToWrite);
                        	if (Nb<0)
                        		break;
                        	NbToWrite-=Nb;
                        	BaseBuffer+=Nb;
                        }
                        
                    }
                }
                // SoundRunning is cleared last, so StopSound returns only after the track is
                // stopped and released.
                audioTrack.setStereoVolume(0, 0);
                audioTrack.stop();
                audioTrack.release();
                BufferSound=null;
                SoundRunning=false;
            }
        });
        SoundThread.start();
    }

    public void StartNetwork()
    {
    	NetworkThread=null;
    	
    	// A new connection thread is created only when none is running.
    	if (!NetworkRunning)
    	{
    		NetworkMustExit=false;	
    		
    		NetworkThread = new Thread(new Runnable() 
            {
                public void run() 
                {
                	Socket socket = null;
                	OutputStream os=null;
                	InputStream is=null;
                	int Nb;
                	int TotalRead;
                	// This is the thread's state: 0 connects, 1 exchanges data, and 2 releases the
                	// native connection and exits.
                	int action=0;
                	boolean ExitThread=false;
                	// Reported to native code through code 10 at exit. Only a finished result from
                	// code 8 clears it.
                	boolean Erreur=true;
                	int Taille;
                	long t1,t2,delta;
                	int NeedWrite;
                	
                	t1=t2=delta=0;
                	
                	TotalRead=0;
                	NetworkRunning=true;
                	// The read buffer holds 256*256*4 = 262144 bytes, and the write buffer holds
                	// 65536.
                	BufferRead = new byte[256*256*4];
                	BufferWrite=new byte[256*256];
                	
                	IpAdress=new byte[512];
                	
                	while (!ExitThread)
                	{
                		t2=System.currentTimeMillis();
                		
                		delta =t2-t1;

                		// Run the loop at most once every 10 ms
                		if (delta<10)
                		{
                			// For example, if 4 ms have passed since the last iteration, it sleeps
                			// 6 ms. On the first pass t1 is 0, so it does not sleep.
                			delta=10-delta;
                			if (delta>10)
                				delta=10;
                			
                			try 
                    		{
                    			Thread.sleep(delta);
                    		} 
                    		catch (InterruptedException e) 
                    		{
                    			e.printStackTrace();
                    		}
                		}
                		
                		t1=t2;
                		
                		switch (action)
                		{
	                		case 0:
	                				// Code 11 has native code fill IpAdress with the host name.
	                				run_jni(11, 0,0,0);
	                				
	                				Taille=0;
	                				
	                				// The scan stops at the first zero byte, so native code must
	                				// write a terminator within the 512 bytes.
	                				while(IpAdress[Taille]!=0)
	                					Taille++;
	                				
	                				final byte[] adress = new byte[Taille];
	                				
	                				for(int y=0; y<Taille; y++)
	                					adress[y] = IpAdress[y];
	                				
	                				final String name = new String(adress);

	                				try 
	                				{
	                					// A failure here leaves the socket or a stream null, and
	                					// the check below turns that into an exit.
	                					socket = new Socket(name, NetworkPort);
	                					os = socket.getOutputStream();
	                					is = socket.getInputStream(); 
	                				} 
	                				catch (UnknownHostException e) 
	                				{
	                					e.printStackTrace();
	                				} 
	                				catch (IOException e) 
	                				{
	                					e.printStackTrace();
	                				}
	                				
	                				if (socket!=null && os!=null && is!=null)
	                				{
	                					// Code 4 initialises the native connection only once the
	                					// socket and both streams exist.
	                					run_jni(4, 0,0,0);
	                					TotalRead=0;
	                					action=1;
	                				}
	                				else	
	                				{
		                				// The thread exits without going through state 2, so code
		                				// 5 is not called when no native connection was
		                				// initialised.
		                				ExitThread=true;
		                				Erreur=true;
	                				}
	                			break;
	                		case 1:
	                			if (!NetworkMustExit && (socket.isClosed()==false) && (socket.isConnected()==true))
	                			{
	                				
	                				try 
	                				{
										Nb = is.available();
									} 
	                				catch (IOException e) 
	                				{
	                					e.printStackTrace();
	                					action=2;
	                					break;
	                				}
	                				
	                				// A socket that has closed with nothing pending and nothing
	                				// buffered ends the session.
	                				if (Nb==0 && TotalRead==0 && ((socket.isClosed()==true) || (socket.isConnected()==false)))
	                				{
	                					action=2;
	                					break;
	                				}
                					// Only what is already available is read, clamped to the free
                					// space. With 262000 bytes buffered and 500 available, just
                					// 144 are read.
                					if (TotalRead<256*256*4)
                					{
                						if (Nb>0)
                						{
                							if (Nb>256*256*4-TotalRead)
                								Nb=256*256*4-TotalRead;
                							
			                				try 
			                				{
			                					Nb=is.read(BufferRead,TotalRead,Nb);
			                					TotalRead+=Nb;
			                				}
			                				catch (IOException e) 
			                				{
			                					e.printStackTrace();
			                					action=2;
			                					break;
			                				}
                						}
                					}
		                			
                					// Native code gets BufferRead, BufferWrite, the buffered byte
                					// count and 65536 as the limit. Its return value is subtracted
                					// from TotalRead as the bytes it consumed.
                					TotalRead-=run_jni(6, TotalRead,256*256,0);
                					
                					// Code 7 returns how many bytes of BufferWrite to send, or 0
                					// for none.
                					NeedWrite = run_jni(7, 0,0,0);
                					
                					
                					if (NeedWrite>0)
                					{
                						try 
                						{
											os.write(BufferWrite,0,NeedWrite);
										} 
                						catch (IOException e) 
                						{
											e.printStackTrace();
											action=2;
											break;
										}
                					}
                					
                					// Code 8 returning 1 ends the session normally, so Erreur is
                					// cleared. Code 9 returning 1 below ends it with the error
                					// flag left set.
                					if (run_jni(8, 0,0,0)==1)
                					{
                						action=2;
                						Erreur=false;
                						break;
                					}
                					
                					if (  run_jni(9, 0,0,0)== 1   )
                					{
                						action=2;
                						break;
                					}
	                			}
            					else
                					action=2;
                			break;
	                		case 2:
	                				// Code 5 frees the native connection state set up by code 4.
	                				run_jni(5, 0, 0,0);
	                				ExitThread=true;
	                			break;
                		}
                	}

                	// The streams and socket are each closed under a null check, which also covers
                	// a failed connect.
                	if (os!=null)
        			{
        				try 
        				{
							os.close();
						} 
        				catch (IOException e) 
        				{
							e.printStackTrace();
						}
        			}
                	
                	if (is!=null)
        			{
        				try 
        				{
							is.close();
						} 
        				catch (IOException e) 
        				{
							e.printStackTrace();
						}
        			}
                	
                	if (socket!=null)
                	{
	                	try 
	                	{
							socket.close();
						} 
	                	catch (IOException e) 
	                	{
							e.printStackTrace();
						}
                	}
                	
                	BufferWrite=null;
                	BufferRead=null;
                	IpAdress=null;
                	
                	
                	// Code 10 reports the outcome, 1 for an error and 0 for a normal finish.
                	// NetworkRunning is cleared only after this call.
                	run_jni(10, Erreur?1:0, 0,0);
                	NetworkRunning=false;
                }
            });
    		// As a daemon, a lingering worker does not keep the process alive.
    		NetworkThread.setDaemon(true);
    		NetworkThread.start();
    		
    	}
    }
    
    /**
     * Waits up to three one-second polls for the thread to finish on its own, then interrupts it.
     */
    public void StopNetwork()
    {
    	if (NetworkRunning)
    	{
    		// Only state 1 checks this flag, so a thread still inside the socket connect keeps
    		// running until that call returns.
    		NetworkMustExit=true;	
    		int retry=3;
    		
    		while (retry>0)
    		{
	    		try 
	    		{
	    			Thread.sleep(1000);
	    		} 
	    		catch (InterruptedException e) 
	    		{
	    			e.printStackTrace();
	    		}
	    		
	    		if (NetworkRunning)
	    			retry--;
	    		else
	    			retry=0;
    		}
    		
    		if (NetworkThread!=null)
    		{
    			// Reached both when the thread stopped and when all three polls ran out.
    			// Interrupting a thread that has already ended has no effect.
    			NetworkThread.interrupt();
    		}
    		
    	}
    	NetworkThread=null;
    }
    
    /**
     * Same state machine as StartNetwork, but it opens the native-supplied string as a URL stream.
     */
    public void StartDownload()
    {
    	
    	DownloadThread=null;
    	
    	if (!DownloadRunning)
    	{
    		DownloadMustExit=false;	
    		
    		DownloadThread = new Thread(new Runnable() 
            {
                public void run() 
                {
                	InputStream in=null;
                	int Nb;
                	int TotalRead;
                	int action=0;
                	boolean ExitThread=false;
                	boolean Erreur=true;
                	long t1,t2,delta;
                	
                	t1=t2=delta=0;
                	
                	TotalRead=0;
                	DownloadRunning=true;
                	BufferRead = new byte[256*256*4];
                	
                	IpAdress=new byte[512];
                	
                	while (!ExitThread)
                	{
                		t2=System.currentTimeMillis();
                		
                		delta =t2-t1;

                		// Same 10 ms pacing as the network loop, without the clamp.
                		if (delta<10)
                		{
                			delta=10-delta;
                			
                			try 
                    		{
                    			Thread.sleep(delta);
                    		} 
                    		catch (InterruptedException e) 
                    		{
                    			e.printStackTrace();
                    		}
                		}
                		
                		t1=t2;
                		
                		switch (action)
                		{
	                		case 0:
	                				// Code 14 fills IpAdress with the download URL, read below up
	                				// to its first zero byte.
	                				run_jni(14, 0,0,0);
	                				
	                				
	                				int Taille=0;
	                				
	                				while(IpAdress[Taille]!=0)
	                					Taille++;
	                				
	                				final byte[] adress = new byte[Taille];
	                				
	                				for(int y=0; y<Taille; y++)
	                					adress[y] = IpAdress[y];
	                				
	                				final String name = new String(adress);

	                				
	                				try 
	                				{
	                					URL u=new URL (name);
	                					in=u.openStream();
	                					
	                				} 
	                				catch (MalformedURLException e) 
	                				{
	                					e.printStackTrace();
	                				} 
	                				catch (IOException e) 
	                				{
	                					e.printStackTrace();
	                				}
	                				
	                				if (in!=null)
	                				{
	                					// Code 4 sets up the same native connection state as for a
	                					// socket.
	                					run_jni(4, 0,0,0);
	                					TotalRead=0;
	                					action=1;
	                				}
	                				else	
	                				{
		                				ExitThread=true;
		                				Erreur=true;
	                				}
	                			break;
	                		case 1:
	                			if (!DownloadMustExit)
	                			{
	                				
	                				try 
	                				{
										Nb = in.available();
									} 
	                				catch (IOException e) 
	                				{
	                					e.printStackTrace();
	                					action=2;
	                					break;
	                				}
	                				
	                						// Each read writes at offset 0 of BufferRead, so every
	                						// chunk replaces the previous one, and TotalRead only
	                						// accumulates the running total.
	                						if (Nb>0)
				                				try 
				                				{
				                					Nb=in.read(BufferRead,0,256*256*4);
				                				}
				                				catch (IOException e) 
				                				{
				                					e.printStackTrace();
				                					// A read error makes Nb -1, and a read at end of
				                					// stream returns -1. Nb stays 0 when nothing was
				                					// available, and code 15 passes whichever value it
				                					// holds.
				                					Nb=-1;
				                				}
	                						
	                						if (Nb>0)
	                							TotalRead+=Nb;
        		                	
        		                	// When code 8 reports completion, the session ends normally
        		                	// and code 15 is skipped for this pass.
        		                	if (  run_jni(8, 0,0,0)== 1   )
                					{
        		                		Erreur=false;
                						action=2;
                						break;
                					}
	                				else							
        		                		run_jni(15,Nb,0,0);
                					
                					if (  run_jni(9, 0,0,0)== 1   )
			    					{
			    						action=2;
			    						break;
			    					}
			    			
	                			}
            					else
                					action=2;
                			break;
	                		case 2:
	                				run_jni(5, 0, 0,0);
	                				ExitThread=true;
	                			break;
                		}
                	}

                	
                	if (in!=null)
        			{
        				try 
        				{
							in.close();
						} 
        				catch (IOException e) 
        				{
							e.printStackTrace();
						}
        			}
                	
                	BufferRead=null;
                	IpAdress=null;
                	
                	
                	// The outcome is reported as for the network thread, and DownloadRunning is
                	// cleared afterwards.
                	run_jni(10, Erreur?1:0, 0,0);
                	DownloadRunning=false;
                }
            });
    		DownloadThread.setDaemon(true);
    		DownloadThread.start();
    		
    	}
    }
    
    /**
     * Uses the same three-poll shutdown as StopNetwork, with the download flags.
     */
    public void StopDownload()
    {
    	if (DownloadRunning)
    	{
    		DownloadMustExit=true;	
    		int retry=3;
    		
    		while (retry>0)
    		{
	    		try 
	    		{
	    			Thread.sleep(1000);
	    		} 
	    		catch (InterruptedException e) 
	    		{
	    			e.printStackTrace();
	    		}
	    		
	    		if (DownloadRunning)
	    			retry--;
	    		else
	    			retry=0;
    		}
    		
    		if (DownloadThread!=null)
    		{
    			DownloadThread.interrupt();
    		}
    		
    	}
    	DownloadThread=null;
    	
    }
    
    
	public void onSurfaceCreated(GL10 gl, EGLConfig config) 
	{
		// Runs on the GL thread each time the surface is created, and keeps nativeInit's result.
		Android_Type=nativeInit();
	}

	public void onSurfaceChanged(GL10 gl, int w, int h) 
	{
	    nativeResize(w, h);
	}
	
	// Single synchronized entry point for all native calls
	public synchronized int run_jni(int what_func,int param1,int param2,int param3)
	{
		// Codes 0, 1, 3, 6, 7, 8 and 9 return the native result. Every other code, including an
		// unknown one, returns 0.
		switch (what_func)
		{
		case 0:
			// Passes the activity's accelerometer values and back flag, then clears BackPressed so
			// a press reaches a single render only.
			int result=nativeRender(master.ax,master.ay,master.az,master.BackPressed);
			master.BackPressed=0;
						
			
			return result;
			
		case 1:
			return MusicFillBuffer(BufferSound);
			
		case 2:
			touch(param1,param2,param3);
			
			break;

		case 3:
			return nativeSetQuit();
		case 4:
			nativeInitConnection();
			break;
		case 5:
			nativeFreeConnection();
			break;
		case 6:
			return nativeProcessConnection(BufferRead,BufferWrite,param1,param2); 
			
		case 7:
			return nativeProcessNeedWrite();

		case 8:
			return nativeProcessNetwork();

		case 9:
			return nativeErrorConnection();

		case 10:
			nativeSetNetworkTaskResult(param1);
			break;
			
		case 11:
			nativeGetIpAdress(IpAdress);
			break;
			
		case 12:
			nativeAcceptEula();
			break;
			
		case 13:
			// Sets the back flag that the next code 0 render passes to native code and then
			// clears.
			master.BackPressed=1;
			break;

		case 14:
			nativeGetIpAdressDownload(IpAdress);
			break;

		case 15:
			nativeProcessConnectionDownload(BufferRead,param1);
			break;

		case 16:
			nativeSetOriginalSizeScreen(param1,param2);
			break;
		}
		
		return 0;
	}

	public void onDrawFrame(GL10 gl) 
	{
		int result=0;
		if (DemoRenderer.WantPauseGame==true)
		{
			if (DemoRenderer.GamePaused==false)
			{
				// Sound stops first. Rendering then continues while code 3 returns 0, acting on
				// network and download requests from each render, so native code finishes before
				// the pause takes effect.
				if (SoundRunning)
	     				StopSound();
				
				
	     		boolean retry=true;
	     		while (retry)
	            {
	            	if (run_jni(3, 0, 0, 0)==0)
	            	{
	            		result = run_jni(0, 0, 0, 0); 
	            		
	                	   if ((result & 1) != 0) 
	                			   StopNetwork();
	                	   
	                	   if ((result & 2) != 0) 
	                		   StartNetwork();
	                	   
	                	   if ((result & 16) != 0)
	                		   StopDownload();
	                	   
	                	   if ((result & 32) != 0)
	                		   StartDownload();

	            	}
	            	else
	            		retry=false;
	            }
	     		
	            // Both workers are stopped unconditionally once code 3 reports the quit is done.
	            StopNetwork();
	            StopDownload();
				
				DemoRenderer.GamePaused=true; 
			}

			// While paused, every frame returns here without rendering.
			if (DemoRenderer.GamePaused) 
	        {
				return;
	        }
		}
		else
		{
			if (DemoRenderer.GamePaused) 
			{
				// On resume, sound restarts if it is not running and the paused state is cleared.
				if (!SoundRunning)
					StartSound();
				DemoRenderer.GamePaused=false;
			}
		}
		
		// Frame pacing: about 16 ms per frame at 60 Hz, 29 ms otherwise
		long t2;
		long delta;
		t2 = System.nanoTime();
		// This is the milliseconds since the last sleep ended. At 60 Hz, 10 ms elapsed gives a 6
		// ms sleep, and 20 ms elapsed gives 16-20 = -4, so no sleep.
		delta = (t2-PreviousTimer)/1000000;
		
		if (Is60Hz)
			delta=16-delta;
		else
			delta=29-delta;
		
		if (delta<1)
			delta=0;
		
		if (delta>0)
		{
			try 
    		{
    			Thread.sleep(delta);
    		} 
    		catch (InterruptedException e) 
    		{
    			e.printStackTrace();
    		}
		}
		// Taken after the sleep, so render time counts toward the next frame's budget.
		PreviousTimer =  System.nanoTime();
		
		
		result = run_jni(0, 0, 0, 0); 
    	
		// The render result is a set of request flags from the native side
    	if ((result & 2) != 0) 
    		StartNetwork();
                	   
    	// Start is checked before stop here, the reverse of the pause loop. A result with both
    	// bits set starts the network thread and then stops it.
    	if ((result & 1) != 0) 
    		StopNetwork();
    	
    	if ((result & 16) != 0)
    		StopDownload();
    	
    	if ((result & 32) != 0)
    		StartDownload();
    	
    	
    	// A set bit 4 gives the next frame a 16 ms budget, and a clear bit gives 29 ms.
    	if ((result & 4) != 0)
    		Is60Hz=true;
    	else
    		Is60Hz=false;
    	
    	// Bit 8 sets the activity's ExitOnBack flag every frame.
    	if ((result & 8) != 0)
    		master.ExitOnBack=true;
    	else
    		master.ExitOnBack=false;
    	
    	// Bit 64 posts showDialog(0) to the UI thread, since this code runs on the GL thread.
    	if ((result & 64) != 0)
    	{
    		master.runOnUiThread(new Runnable() {
                public void run() {
                	master.showDialog(0);
                }
            });
    	}
	}
}
