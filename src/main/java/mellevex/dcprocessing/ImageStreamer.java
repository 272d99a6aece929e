/*
 * Streams image files to a set of connectors in chunks from a background thread, and tunes the
 * chunk size from round-trip measurements. A controller first sends a study list (initStudyTable),
 * then image tables (newTable); each table string is parsed into rows whose paths resolve under a
 * study's cache folder, reusing open rows from the table it replaces. The runner thread from
 * startStream calls nextChunk in a loop, which reads the next slice of the current row and sends a
 * text header followed by the bytes, rotating connectors and sleeping D ms between chunks. Ping
 * and PingReturned measure latency and throughput over the controller connector and adjust the
 * chunk size B. Table, row and connector state is shared between caller threads and the runner and
 * is guarded by locking the streamer instance.
 */
package mellevex.dcprocessing;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Random;

public class ImageStreamer implements Runnable
{

	public static interface ImageStreamConnector
	{
		public void send(String message);
		public void send(byte[] message,int offset,int len);
	}

	/**
	 * Study list from initStudyTable; image rows find their cache folder through it by study
	 * index.
	 */
	StudyStreamTable studyTable=null;
	
	static int maxConnectors=8;
	ImageStreamConnector[] connectors= new ImageStreamConnector[maxConnectors];
	int numConnectors=0;



	/**
	 * Returns the slot index given to the connector, or -1 once all maxConnectors slots are taken;
	 * no shown code removes a connector, so indices stay stable.
	 */
	public synchronized int addConnector(ImageStreamConnector connector)
	{
		if (numConnectors==maxConnectors) return -1;
		connectors[numConnectors]=connector;
		numConnectors++;
		return numConnectors-1;
	}




	// Image Lists
	ImageStreamConnector controllerConnector=null;
	int currentRow=0;
	/**
	 * The current table is the one being streamed; the other holds the replaced table until
	 * swapTables cleans it up, and (idx+1)%2 flips between slots 0 and 1.
	 */
	ImgStreamTable tables[]= new ImgStreamTable[2];
	int currentTableIdx=0;
	ImgStreamTableRow currentRow()
	{
		return tables[currentTableIdx].rows[currentRow];
	}
	ImgStreamTable currentTable()
	{
		return tables[currentTableIdx];
	}
	ImgStreamTable otherTable()
	{
		return tables[(currentTableIdx+1)%2];
	}

	void setOtherTable(ImgStreamTable table)
	{
		tables[(currentTableIdx+1)%2]=table;
	}
	/**
	 * Called after setOtherTable has stored a new table: flipping the index makes it current, the
	 * old table closes and drops every row that was not reused (bCopied still false), and the new
	 * rows get bCopied cleared so the next swap can tell reused rows from stale ones.
	 */
	void swapTables()
	{
		currentTableIdx=(currentTableIdx+1)%2;
		if (otherTable() != null) otherTable().cleanUp();
		if (currentTable() != null) currentTable().clearCopiedFlag();
		currentRow=0;
	}

	class ImgStreamTableRow
	{
		String fileName=null;
		long id=0;
		long from=0;
		long to=0;
		
		long flength=0;
		File file=null;
		FileInputStream inStream=null;
		
		/**
		 * True means a newer table has taken over this row, so the old table's cleanUp must leave
		 * its stream open; clearCopiedFlag sets it false once its table becomes current.
		 */
		boolean bCopied=true;

		public ImgStreamTableRow(int id,String fileName,int from,int to)
		{
			this.id=id;
			this.fileName=fileName;
			this.from=from;
			this.to=to;
		}
		
		/**
		 * Negative arguments leave that bound unchanged. With an open stream and a moved start,
		 * the channel is repositioned so the next read begins there; a start at or past to closes
		 * the stream instead, and that case and a failed reposition both leave from as it was.
		 * With no open stream only the field changes, and getChunk seeks to it when it opens the
		 * file.
		 */
		public synchronized void setFromTo(int fromRange,int toRange)
		{
			if (toRange>=0)
			{
				to=toRange;
			}
			if (fromRange>=0)
			{
				if ((inStream!=null) && (from != fromRange))
				{
					//changing from
					if (fromRange>=to) // invalid range
					{
						Helper.DEBUG("IMGSTREAM invalid range closing stream " +id);
						Close();//close stream and do nothing because range in invalid
						return;
					}
					
					// otherwise move the open stream to the new start
					try {
						inStream.getChannel().position(fromRange);
					} catch (IOException e) {						
						e.printStackTrace();
						return;
					}
					
				}

				from = fromRange;
			}
		}

		/**
		 * Builds a Frame from the last two path components, for example .../study/img gives
		 * study/img, and asks it to create the image; returns 0 on success, -1 if there are fewer
		 * than two components or creation fails, and -5 if anything throws.
		 */
		int checkAndCreateFile()
		{
			try
			{
			    String[] imageUID=fileName.split("/");
			    if(imageUID.length>1)
			    {
			    	String imageName=imageUID[imageUID.length-2]+"/"+imageUID[imageUID.length-1];
			    	Frame frame = new Frame(imageName);    
				    if(!frame.checkAndCreateImage())
				    	return -1;
			    }
			    else
			    	return -1;
			}
			catch(Exception e)
			{
				Helper.DEBUG(" IMGSTREAM ERROR checkandcreate "+e.getMessage());
				return -5;
			}
			
			return 0;	
		}
		
		/**
		 * Reads the next slice of [from,to) into buff and advances from by the bytes read; returns
		 * that count, 0 for an empty range, or a negative code (-1 or -5 missing or uncreatable
		 * file, -2 open failure, -3 seek failure, -4 read failure). The file is opened on first
		 * use and closed once the range is consumed.
		 */
		public synchronized int getChunk(int maxChunkSize,byte[] buff)
		{
			if (inStream==null)
			{
				try
				{
					File ff = new File(fileName);
					if (!ff.exists())
					{
						int res=checkAndCreateFile();
						if (res<0) return res;	
					}
					
					// The length is read after any creation, so a just-created file reports its
					// real size.
					flength=ff.length();
				}
				catch(Exception x)
				{
					return -1;
				}                        
			}
			
			if (from<0) from=0;
			// set correct range
			if (to == -1 || to >flength)
			{
				// A to of -1 means the whole file, and a to past the end is clamped; if that
				// leaves nothing to read, 0 comes back with isDone true, so nextChunk moves past
				// the row.
				to=flength;
				if ((from>=to))
				{
					return 0;
				}
			}
			
			if (inStream==null)
			{
				try
				{
					inStream = new FileInputStream(fileName);
					
				}
				catch(FileNotFoundException fe)
				{
					return -2;
				}
				
				try
				{
					// A nonzero start, from the table or from setFromTo, needs a seek before the
					// first read.
					if (from != 0) inStream.getChannel().position(from);
				}
				catch (IOException e1)
				{
					return -3;
				}
			}
			
			int chunkSize=0;
			if (to>from)
			{
				// The read is capped at what remains of the range: with flength 10000, from 8192
				// and maxChunkSize 4096 only 1808 bytes are read, from becomes 10000 and the
				// stream closes.
				if (maxChunkSize>(to-from)) maxChunkSize=(int) (to-from);
				try
				{
					chunkSize=inStream.read(buff, 0,  maxChunkSize);					
				}
				catch (IOException e1)
				{
					Helper.ERRORLOG("IMGSTREAM ERROR "+id+" ("+flength +";" + from + ";" + to+";"+maxChunkSize+")");
					Helper.ERRORLOG("IMGSTREAM ERROR IOException: "+e1.getMessage()+";" );										
					e1.printStackTrace();
					return -4;
				}
				
				from+=chunkSize;
			}
			
			if (isDone()) Close();
			return chunkSize;
		}

		public boolean isDone()
		{
			return from>=to;
		}
		public void Close()
		{
			if (inStream!=null)
			{
				try
				{
					inStream.close();
					inStream=null;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Parsed image list with TABLESIZE row slots; numRows counts the rows in the table string and
	 * numValidRows those that produced a row object, the others staying null.
	 */
	class ImgStreamTable
	{
		public long creationTime=0;//nanosecond time of table construction

		
		public static final int TABLESIZE=32;
		public int tableId=-1;
		public int numRows=0;
		public int numValidRows=0;
		public ImgStreamTableRow rows[] = new ImgStreamTableRow[TABLESIZE];
		public void clearCopiedFlag()
		{
			for(int i=0;i<TABLESIZE;i++)
			{
				if (rows[i]!=null)
				{
					rows[i].bCopied=false;
				}
			}
		}
		/**
		 * Closes and removes only rows not carried into the newer table, so streams it shares stay
		 * open.
		 */
		public void cleanUp()
		{
			for(int i=0;i<TABLESIZE;i++)
			{
				if ((rows[i]!=null) && (!rows[i].bCopied))
				{
					rows[i].Close();
					rows[i]=null;
				}
			}
		}
		/**
		 * Copies header fields and row references, so both tables then share the same row objects
		 * and open streams.
		 */
		public void copyTo(ImgStreamTable dst)
		{
			dst.tableId=this.tableId;
			dst.numRows=this.numRows;
			dst.numValidRows=this.numValidRows;
			for(int i=0;i<TABLESIZE;i++)
			{
					dst.rows[i]=this.rows[i];
			}
			
		}
		public ImgStreamTable()
		{
			for(int i=0;i<TABLESIZE;i++) rows[i]=null;
		}
		
		/**
		 * Format is the tableId then ':'-separated rows, each
		 * "id;prevIdx;studyIdx;relPath;from;to". Row i goes to slot i; prevIdx names the slot of
		 * the same image in the replaced table, and if that slot holds a row with the same id the
		 * open row is reused and marked copied. Otherwise a row is built from the study's cache
		 * path plus relPath, left null if the study is unknown or the path leaves its folder. Rows
		 * without six fields stay null.
		 */
		public ImgStreamTable(String table,ImgStreamTable oldImgStreamTable,StudyStreamTable studyTable)
		{
		    String tableRows[] = table.split(":");

		    // first parse header getting table id and size
			tableId=Integer.parseInt(tableRows[0]);
			numRows = tableRows.length-1;

			// then parse each row
			for(int i=0;i<TABLESIZE;i++) rows[i]=null;
			numValidRows=0;
			for(int i=0;i<numRows;i++)
			{
				String row[] = tableRows[i+1].split(";");
				
				if(row.length==6)
				{
					int rowId=Integer.parseInt(row[0]);
					int rowIdx=Integer.parseInt(row[1]);

					// try to reuse previous table
					if ((oldImgStreamTable!=null) && (rowIdx >= 0) && (oldImgStreamTable.rows[rowIdx]!=null) && (oldImgStreamTable.rows[rowIdx].id==rowId))
					{
						
						// reuse
						rows[i] = oldImgStreamTable.rows[rowIdx];
						oldImgStreamTable.rows[rowIdx].bCopied=true;
						numValidRows++;
					}
					else
					{
						// get path for that study id from StudyStreamTable
						String definitePath= studyTable.getPathForStudy(Integer.parseInt(row[2]));
						if (definitePath==null)
						{
							rows[i]=null;
						}
						else
						{
							String rowPath=definitePath+"/"+row[3];
							// Rejects relative paths such as ../other/x that normalize outside the
							// study folder.
							if (!isInsideFolder(definitePath, rowPath))
							{
								rows[i]=null;
							}
							else
							{
								rows[i]=new ImgStreamTableRow(rowId, rowPath, Integer.parseInt(row[4]), Integer.parseInt(row[5]));
								numValidRows++;
							}
						}
					}
				}
			}
		}

		public boolean isValid()
		{
			return numValidRows>0;
		}
	}

	/**
	 * The table is ';'-separated study identifiers; each one's position is the study index image
	 * rows refer to, and a study with no cache location keeps a null slot.
	 */
	class StudyStreamTable
	{
		public ImgStreamStudy[] studies = null;
		int numStudies = 0;
		int numValidStudies=0;

		public StudyStreamTable(String table)
		{
			String tableRows[] = table.split(";");
			numStudies=tableRows.length;
			studies=new ImgStreamStudy[numStudies];
			numValidStudies=0;
			for(int i=0;i<numStudies;i++)
			{
				ImgStreamStudy nstudy=new ImgStreamStudy(tableRows[i]);
				if(nstudy.cachePath!=null)
				{
					studies[i]=nstudy;
					numValidStudies++;
				}
				else studies[i]=null;
			}
		}

		public boolean isValid()
		{
			return numValidStudies>0;
		}
		/**
		 * Null here, for an index out of range or a study without a cache path, makes the image
		 * row null.
		 */
		public String getPathForStudy(int studyindex)
		{
			if (studyindex<0 || studyindex>=numStudies) return null;
			if (studies[studyindex]==null) return null;
			return studies[studyindex].cachePath;
		}
	}

	class ImgStreamStudy
	{
		public String studyuid;
		public String cachePath;

		public ImgStreamStudy(String studyuid)
		{
			this.studyuid=studyuid;
			this.cachePath=RepositoryHandler.getLocation(RepositoryHandler.CACHE,studyuid);
		}
	}

	public boolean isValid()
	{
		return studyTable.isValid();
	}

	/**
	 * Both paths are made absolute and normalized first, so '..' segments are resolved; the target
	 * must lie strictly below the folder. Folder /c/s1 with /c/s1/../s2/x becomes /c/s2/x and is
	 * rejected, as is the folder itself; an unparsable path gives false.
	 */
	private static boolean isInsideFolder(String folder, String path)
	{
		try
		{
			Path base = new File(folder).toPath().toAbsolutePath().normalize();
			Path target = new File(path).toPath().toAbsolutePath().normalize();
			return target.startsWith(base) && !target.equals(base);
		}
		catch (InvalidPathException e)
		{
			return false;
		}
	}

	// Image streamer status
	
	// ------------------------------- INIT -------------------------------

	String streamerId="EMPTY";
	
	public String id()
	{
		return streamerId;
	}
	
	public ImageStreamer(ImageStreamConnector controllerConnector,String id)
	{
		streamerId=id;
		this.controllerConnector=controllerConnector;
	}

	boolean bBenchmarkMode=false;
	
	/**
	 * The literal BENCHMARK switches to ping-only mode and starts the runner at once; any other
	 * string becomes the study list, and the result says whether any study has a cache path.
	 */
	public boolean initStudyTable(String table)
	{
		if (table.equals("BENCHMARK")) 
		{
			bBenchmarkMode=true;
			done=false;
			startStream();
			return true;
		}
		bBenchmarkMode=false;
		studyTable=new StudyStreamTable(table);
		return studyTable.isValid();
	}

	/**
	 * The new table is parsed against the current one so rows with matching ids keep their open
	 * streams and positions, then it is swapped in and the runner woken. The runner holds the same
	 * lock while sending a chunk, so a swap never lands in the middle of one.
	 */
	public synchronized void newTable(String table)
	{
		long creationTime=System.nanoTime();
		ImgStreamTable otherTable=new ImgStreamTable(table,currentTable(),studyTable);
		otherTable.creationTime=creationTime;
		synchronized (this)
		{ 
			setOtherTable(otherTable);			
			swapTables();
			done=false;
			startStream();			
		}
	}

	// ------------------------------- CLEANUP

	volatile boolean done=false;
	public boolean isDone()
	{
		return done;
	}
	public synchronized void setDone()
	{
		done=true;
	}


	//------------------------------ RUNNER ------------
	Thread runner=null;

	volatile boolean running=false;
	public boolean isRunning()
	{
		return running;
	}

	/**
	 * Largest chunk and ping payload; buffer is the runner's single reused read buffer.
	 */
	static final int maxbuffer=1048576;
	byte[] buffer=new byte[maxbuffer];


	/**
	 * Sends at most one chunk of the current row and advances currentRow when the row is null or
	 * finished, setting done after the last row. A positive count is preceded by the header "R
	 * tableId;imageId;fileLength;startOffset;chunkSize;sendTimeNs", where startOffset is from
	 * minus the bytes just read. Negative counts leave currentRow in place for run().
	 */
	synchronized int nextChunk(int maxChunkSize,byte[] buff,ImageStreamConnector connector)
	{
		if (!currentTable().isValid()) return 0;
		
		if (currentTable().rows[currentRow]==null)
		{
			currentRow++;
			if (currentRow==currentTable().numRows) done=true;

			return 0;
		}
		
		int bytesSent=currentTable().rows[currentRow].getChunk(maxChunkSize, buff);
		if(bytesSent>0)
		{
			String tableid=Long.toString(currentTable().tableId);
			String imguid=Long.toString(currentRow().id);
			String fsize=Long.toString(currentRow().flength);
			String startpos=Long.toString(currentRow().from - bytesSent);
			String chunksize=Integer.toString(bytesSent);
			long sendTimeNS=System.nanoTime();
			connector.send("R"+tableid+";"+imguid+";"+fsize+";"+startpos+";"+chunksize+";"+sendTimeNS);
			connector.send(buff,0,bytesSent);
		}

		// if current row stream is done, move to the next one; a failed row stays for run() to report
		if (bytesSent>=0 && currentRow().isDone())
		{
			currentRow++;
			if (currentRow==currentTable().numRows) done=true;
		}
		return bytesSent;
	}

	/**
	 * A new runner starts only when none exists or the last one has stopped; an active runner
	 * picks up a new table in its own loop.
	 */
	public synchronized void startStream()
	{
		if (runner==null || (running==false))
		{
			runner=new Thread(this,"imgstream");
			running=true;
			runner.start();
		}
	}


	/// --------------- STREAM METRIC


	int currentConnectorIdx=0;
	
	ImageStreamConnector currentConnector()
	{
		return connectors[currentConnectorIdx];
	}
	
	/**
	 * Chunks rotate round-robin over the registered connectors.
	 */
	public void nextConnector()
	{
		currentConnectorIdx=(currentConnectorIdx+1)%numConnectors;
	}

	
	/**
	 * Tuning values in stream.cfg under the CONF folder override the defaults below when
	 * startMetric runs.
	 */
	private static final String CFG_FILE = IMEnvBase.getEnv("CONF") + "/stream.cfg";

	private static final String BW_INCREMENT_NAME = "bwIncrement";
	private static final String BW_AGRESSIVE_INCREMENT_NAME = "bwAgIncrement";
	private static final String BW_DECREMENT_NAME = "bwDecrement";
	private static final String BW_THRESHOLDINCREMENT_NAME = "bwThresholdIncrement";
	private static final String BW_THRESHOLDDECREMENT_NAME = "bwThresholdDecrement";
	private static final String BW_AVGWEIGHT_NAME = "bwAvgWeight";

	/**
	 * bwIncrement grows the estimate by 0.2% per step, bwDecrement scales it down, the thresholds
	 * are fractions of the estimate that the measured average is compared with, and bwAvgWeight is
	 * the share of history in that moving average.
	 */
	private float bwIncrement = 1.002F;
	private float bwDecrement= 0.9F;
	private float bwThresholdIncrement= 0.9F;
	private float bwThresholdDecrement= 0.8F;
	private float bwAvgWeight=0.98F;
	private float bwAgIncrement= 0.01F; // from 0-1, how much of remaining BW is given to increase after new round
	
	// settable parameters

	float metricPing_us= 0.0F;
	/**
	 * Bandwidth estimate in KB per ms that sets B through SetBW_Bpms; bwAcc is the moving average
	 * of measured throughput in the same unit.
	 */
	float metricBW_KBpms= 0.0F;
	float bwAcc= 0.0F;
	float ping0Time=0.0F;
	float ping1Time=0.0F;
	/**
	 * A metric round has 16 pongs: half with 1 KB payloads for latency, half with 64 KB for
	 * throughput; needPongs counts down through them.
	 */
	final int metric_pongs=16;
	int needPongs=0;
	boolean metrics=true;
	
	/**
	 * Applies recognised name=value pairs from a ';'-separated list; unknown names and unparsable
	 * values are skipped. The reply lists all six current values in the same format.
	 */
	public String SetParameters(String parameters)
	{
		String params[]=parameters.split(";");
		for(int i=0;i<params.length;i++)
		{
			try
			{
			 if(params[i].startsWith(BW_INCREMENT_NAME))
			 {
				 // The +1 skips the separator after the name.
				 bwIncrement=Float.valueOf(params[i].substring(BW_INCREMENT_NAME.length()+1));
			 }
			 else
			 {
				if(params[i].startsWith(BW_AGRESSIVE_INCREMENT_NAME))
				{
					bwAgIncrement=Float.valueOf(params[i].substring(BW_AGRESSIVE_INCREMENT_NAME.length()+1));
				}
				else 
				{
					if(params[i].startsWith(BW_DECREMENT_NAME))
					{
						bwDecrement=Float.valueOf(params[i].substring(BW_DECREMENT_NAME.length()+1));
					}
					else 
					{
						if(params[i].startsWith(BW_THRESHOLDINCREMENT_NAME))
						{
							bwThresholdIncrement=Float.valueOf(params[i].substring(BW_THRESHOLDINCREMENT_NAME.length()+1));
						}
						else 
						{
							if(params[i].startsWith(BW_THRESHOLDDECREMENT_NAME))
							{
								bwThresholdDecrement=Float.valueOf(params[i].substring(BW_THRESHOLDDECREMENT_NAME.length()+1));
							}else 
							{
								if(params[i].startsWith(BW_AVGWEIGHT_NAME))
								{
									bwAvgWeight=Float.valueOf(params[i].substring(BW_AVGWEIGHT_NAME.length()+1));
								}
							}
						}
					}
				}
			 }
			}
			catch(Throwable e) 
			{
			}
			
		}
			
		String response= BW_INCREMENT_NAME + "=" +Float.toString(bwIncrement)+";"+
		                 BW_AGRESSIVE_INCREMENT_NAME + "=" +Float.toString(bwAgIncrement)+";"+
		                 BW_DECREMENT_NAME + "=" +Float.toString(bwDecrement)+";"+
		                 BW_THRESHOLDINCREMENT_NAME+ "=" +Float.toString(bwThresholdIncrement)+";"+
		                 BW_THRESHOLDDECREMENT_NAME + "=" +Float.toString(bwThresholdDecrement)+";"+
		                 BW_AVGWEIGHT_NAME + "=" +Float.toString(bwAvgWeight);
		return response;
		
	}

	/**
	 * Resets the measurement state, applies any config values and sends the first 1 KB ping;
	 * PingReturned sends each following ping of the round.
	 */
	public void startMetric()
	{
		ping0Time=0.0F;
		ping1Time=0.0F;
		metrics=true;
		needPongs=metric_pongs;
		
		if(new File(CFG_FILE).exists())
		{
			IMProperties props = new IMProperties();
			props.recRead(CFG_FILE);
			
			String command = props.getProperty(BW_INCREMENT_NAME);
			bwIncrement = command!=null?Float.parseFloat(command):bwIncrement;

			command = props.getProperty(BW_AGRESSIVE_INCREMENT_NAME);
			bwAgIncrement = command!=null?Float.parseFloat(command):bwAgIncrement;

			command = props.getProperty(BW_DECREMENT_NAME);
			bwDecrement = command!=null?Float.parseFloat(command):bwDecrement;
			
			command = props.getProperty(BW_THRESHOLDINCREMENT_NAME);
			bwThresholdIncrement = command!=null?Float.parseFloat(command):bwThresholdIncrement;

			command = props.getProperty(BW_THRESHOLDDECREMENT_NAME);
			bwThresholdDecrement = command!=null?Float.parseFloat(command):bwThresholdDecrement;

			command = props.getProperty(BW_AVGWEIGHT_NAME);
			bwAvgWeight = command!=null?Float.parseFloat(command):bwAvgWeight;
		}

		Ping(needPongs, 1024);
	}


	/**
	 * The average starts at 70% of iniVal and the rolling maximum at iniVal.
	 */
	public void initMetric(float iniVal)
	{
		bwAcc=iniVal*0.7F;
		maxBW_KBpms.initTo(iniVal);
	}
	
	/**
	 * Filled with random bytes once when the class loads; pings send a prefix of it.
	 */
	public static byte[] rndBuff= new byte[maxbuffer];	
	static
	{
		Random rnd= new Random();
		rnd.nextBytes(rndBuff);
	}

	/**
	 * The runner sends B bytes per connector pass and sleeps D ms, so the nominal rate is B/D
	 * bytes per ms.
	 */
	public volatile int B=4096; //in bytes
	public volatile int D=20; // in ms

	public synchronized void SetD(int _D)
	{
		D=_D;
	}
	public synchronized int GetD()
	{
		return D;
	}

	/**
	 * Turns a rate in bytes per ms into the bytes for one D interval, clamped to 128..maxbuffer
	 * and rounded up to a multiple of 128: D 5 and 5600 bytes/ms give 28000, and
	 * 128*(floor(27999/128)+1) = 28032.
	 */
	public synchronized void SetBW_Bpms(float bw_Bpms)
	{
		double B=GetD()*bw_Bpms;
		if( B < 128 )
			B=128;
		if( B>maxbuffer ) 
			B=maxbuffer;
		
		this.B=128*((int)(Math.floor((B-1.0)/128.0))+1); // round up to a multiple of 128
	}
	public synchronized int GetPacketSizeB()
	{
		return B;
	}

	/**
	 * PingReturned reads the size and send time back from the echoed fields of this "A" line.
	 */
	public void Ping(long pingNo, int pktSizeB)
	{
		long tS_ns=System.nanoTime();
		if( pktSizeB>0 ) controllerConnector.send(rndBuff, 0, pktSizeB);
		controllerConnector.send("A"+pingNo+ ";" + pktSizeB +";" +Long.toString(tS_ns));
	}

	// metric in kbytes/ms

	public void increaseBW()
	{
		// min increase in current max is % from setting
		float incVal = metricBW_KBpms*(bwIncrement-1F);
		// With an estimate of 5.6 and a maximum of 10, 5.6*0.002 = 0.0112 against (10-5.6)*0.01 =
		// 0.044, so the estimate becomes 5.644.
		float maxIncVal = (maxBW_KBpms.getMax()-metricBW_KBpms)*bwAgIncrement;
		metricBW_KBpms += Math.max(incVal , maxIncVal);
	}


	volatile long lastPong = 0;
	volatile long lastDelta = 0;
	
	/**
	 * Field 1 of the echo is the payload size and field 2 the send time, giving the round trip
	 * xTime in microseconds. Pongs in a metric round feed two averages and send the next ping; the
	 * pong after the round sets the first estimate, and later pongs adjust it.
	 */
	public void PingReturned(String info)
	{
		long tNow= System.nanoTime();
		lastPong = tNow;
		
		String vals[]= info.split(";");
		int xmit= Integer.valueOf(vals[1]);

		long xTime= (tNow-Long.valueOf(vals[2]))/1000L; // in microseconds

		lastDelta = xTime;
		
		// From needPongs 16, the pongs at 16 down to 9 each add xTime/8 (integer division) to
		// ping0Time, averaging the 1 KB round trip, and the one at 9 sends the first 64 KB ping.
		// Pongs at 8 down to 1 average into ping1Time, and the pong at 0 falls through to the
		// estimate.
		if( needPongs > (metric_pongs / 2) ) 
		{
			ping0Time += xTime/(metric_pongs / 2);
			needPongs--;
			if( needPongs >= (metric_pongs / 2) ) 
				Ping(needPongs, needPongs > (metric_pongs / 2) ? 1024 : 64*1024); // 1k packets for ping, the last one opens the 64k round
			return;
		}
		else
		{
			if( needPongs > 0 ) 
			{
				ping1Time += xTime/(metric_pongs / 2);
				needPongs--;
				if( needPongs >= 0 ) 
					Ping(needPongs, 64*1024); // 64k packets for band width
				return;
			}
		}
		
		if( metrics )
		{
			metrics= false;
			metricPing_us=ping0Time;
			if( (ping0Time+1000.0) > ping1Time ) 
			{
				metricBW_KBpms=64; // metric BW in KB per ms
			}
			else 
			{
				// ping0Time 2000 and ping1Time 10000 µs give 64 KB over 8 ms, 8 KB/ms, cut to 5.6
				// below; a 64 KB round trip under 1 ms longer than the 1 KB one means 64.
				metricBW_KBpms = (64F)/((ping1Time-ping0Time)/1000F);
			}
			
			metricBW_KBpms = 0.7F * metricBW_KBpms;

			bwAcc = metricBW_KBpms;
			
			SetD(5);
			SetBW_Bpms(metricBW_KBpms*1000);
			controllerConnector.send("M" + ping0Time + ";" + ping1Time+";"+(metricBW_KBpms));
		}
		else 
		{
			// Acc average of transmited data and of delay
			
			float xTimeCompensated_us=xTime-metricPing_us;

			// The baseline latency is removed; a round trip within one D interval counts as
			// headroom and raises the estimate at once without touching the average or the
			// maximum.
			if( (xTimeCompensated_us) <  GetD()*1000 )
			{
				increaseBW();
				bwAcc=metricBW_KBpms;
				SetBW_Bpms(metricBW_KBpms*1000);
				return;
			}
			else 
			{
				// Bytes per microsecond equals KB per ms with KB as 1000 bytes.
				bwAcc = (bwAcc*bwAvgWeight) + (1F-bwAvgWeight)*(xmit/(xTimeCompensated_us));
			}

			maxBW_KBpms.addVal(tNow,xmit);
			
			// With the defaults an average under 80% of the estimate cuts it to 90%, at or above
			// 90% raises it, and between the two nothing changes.
			if(bwAcc < (metricBW_KBpms*bwThresholdDecrement) ) // less by x%
			{
				ScaleBandwidth(bwDecrement);
			}
			else
			{
				if(bwAcc>= (metricBW_KBpms*bwThresholdIncrement) ) // more by x% 
				{
					increaseBW();
					SetBW_Bpms(metricBW_KBpms*1000);
				}
			}
				
		}
		
	}
	
	/**
	 * Both values are in KB per ms.
	 */
	public String GetStatistics()
	{
		String infoStr="bwAcc=" + Float.toString(bwAcc) + ";" +
					"bwMax="  + Float.toString(maxBW_KBpms.getMax()) ;
		return infoStr;
	}

	/**
	 * The estimate and the average scale together, so the ratio the thresholds test is kept.
	 */
	public void ScaleBandwidth(float bwScale)
	{
		metricBW_KBpms*=bwScale;
		bwAcc*=bwScale;
		SetBW_Bpms(metricBW_KBpms*1000);
	}
	
	//---------- BENCHMARK INFO --------------------
	
	RollingMaxMeter maxBW_KBpms= new RollingMaxMeter(5000000000L/*5s*/, 10);
	/**
	 * Limits benchmark status lines to about one per 0.9 s.
	 */
	volatile long lastReportMsg=0;
	
	
	// ---------------------------- RUNNER ------------------------
	
	public void run()
	{
		if (bBenchmarkMode)
		{
			runBenchmarkMode();
			return;
		}
		while (!isDone())
		{
			int currentD=GetD();
			synchronized (this) // a new table must not come between a failed chunk and its row's removal
			{
				int size= nextChunk(GetPacketSizeB(),this.buffer,currentConnector());
				// A failed row is reported as "E tableId;rowId;code;fileName", closed and dropped,
				// and streaming goes on with the next row.
				if (size < 0)
				{			
					currentConnector().send("E"+currentTable().tableId+";"+currentRow().id+";"+size+";"+currentRow().fileName);
					Helper.ERRORLOG("IMGSTREAM error streaming file "+size+" for file "+currentRow().id);				
					currentTable().rows[currentRow].Close();
					currentTable().rows[currentRow]=null;
					currentRow++;
					if (currentRow==currentTable().numRows) done=true;
				}
			}
			nextConnector();
			try
			{
				Thread.sleep(currentD);
			}
			catch (InterruptedException e)
			{
			}
		}
		synchronized (this)
		{
			// When done still holds, "D tableId" tells the connector the table is finished.
			running=false;
			// a table that came in after the loop ended gets a new runner, and no D for the table it replaced
			if (isDone()) currentConnector().send("D"+currentTable().tableId);
			else startStream();
		}
	}
	
	/**
	 * Sends pings of the current chunk size every D ms with no file data, so PingReturned tunes
	 * the estimate under pure load; it ends when setDone is called.
	 */
	void  runBenchmarkMode()
	{
		int id=0;

		currentConnector().send("START BENCHMARK");
		
		long lastPingTime_ns= -1;
		
		float avgLoopTime_us=GetD()*1000;
		
		while (!isDone())
		{

			int currentD=GetD();
			int ps = GetPacketSizeB();

			long wNow=System.nanoTime();
			// Moving average of the loop period in microseconds, 98% history, skipped on the first
			// pass.
			if( lastPingTime_ns > 0 ) avgLoopTime_us= 0.98f*avgLoopTime_us + (0.02f*((wNow - lastPingTime_ns)/1000L ));
			lastPingTime_ns=wNow;
			Ping(id, ps);
			id++; if( id > 100000000 ) id= 0;
			if( currentD > 0 )
			{
				try
				{
					Thread.sleep(currentD);
				}
				catch (Throwable e)
				{
				}
			}
			
			// No pong for over twice the average loop period cuts the estimate by bwDecrement.
			if( ( wNow - lastPong )/1000L > 2.0f*avgLoopTime_us )
			{
				ScaleBandwidth(bwDecrement);
				controllerConnector.send("------------ BW CUT IN PUSH LOOP ------------");
			}
			
			if( bBenchmarkMode && (wNow-lastReportMsg)>= 900000000L)
			{
				controllerConnector.send("ping: " + lastDelta + "  "+
						"lastPong: "+ lastPong + "  " +
						"bwAcc: "+ bwAcc + "  " +
						"bw: "+metricBW_KBpms + "  " +
						"bwMax: "+ maxBW_KBpms.getMax() + "  "+
						"loopDelay: " + GetD() + "  "+
						"packetSize: " + GetPacketSizeB());
				lastReportMsg=wNow;
			}
		}
		running=false;
		currentConnector().send("END BENCHMARK");
	}
	
	/**
	 * Tracks the largest amount added to any one time slot across a window of bufRoll slots; the
	 * field above uses 5 s and 10 slots, so each slot covers 0.5 s, and getMax reports that slot
	 * as a rate.
	 */
	class RollingMaxMeter
	{
		int bufRoll;
		long bufTimeSlot;
		float slots[];
		int curBuf=0;
		long lastBufTime=0;
		float currentMax;
		public float getMax()
		{
			return currentMax;
		}
		
		public RollingMaxMeter(long _tSlots, int _bufCount)
		{
			bufRoll= _bufCount;
			slots= new float[bufRoll];
			bufTimeSlot = _tSlots/bufRoll;
			curBuf=0;
			lastBufTime=0;
			for(int i= 0;i<bufRoll;i++ )
			{
				slots[i]=0;
			}
			currentMax=0.0F;
		}
		
		/**
		 * A gap longer than two slots zeroes slots one by one, at most bufRoll of them, so idle
		 * time drops old peaks; a gap of 3.5 slots zeroes two.
		 */
		public void addVal(long tSNs, float val)
		{
			// if buff ends here reset

			long tSDelta = tSNs - lastBufTime;
			
			int cnt=0;
			
			while( tSDelta>(2*bufTimeSlot) ) 
			{
				curBuf=(curBuf+1)%bufRoll;
				slots[curBuf]=0.0F;
				tSDelta-=bufTimeSlot;
				cnt++;
				if( cnt==bufRoll ) break;
			}
			
			// Past one slot length since the last slot start, a new slot begins at tSNs; calcMax
			// runs before that slot is zeroed, so the maximum still counts its previous contents.
			if( (tSNs - lastBufTime) > bufTimeSlot )
			{
				lastBufTime= tSNs;
				curBuf=(curBuf+1)%bufRoll;
				calcMax();
				slots[curBuf]=0.0F;
			}
			
			slots[curBuf] += val;
		}

		void calcMax()
		{
			float maxVal=0f;
			for(int i= 0;i<bufRoll;i++ )
			{
				if(slots[i]>maxVal) maxVal=slots[i];
			}
			// Slot bytes divided by slot length in ns, times 1000, gives KB per ms: 2500000 bytes
			// in a 500000000 ns slot give 5.
			currentMax=(maxVal/bufTimeSlot)*1000F;
		}
		
		/**
		 * Every slot gets the amount calcMax turns back into val, so the maximum starts at val and
		 * changes only as new slots replace the seeded ones.
		 */
		void initTo(float val)
		{
			currentMax= val;
			
			float valInBuf= (currentMax*bufTimeSlot)/1000F;
			
			for(int i= 0;i<bufRoll;i++ )
			{
				slots[i]=valInBuf;
			}			
		}
	}


}
