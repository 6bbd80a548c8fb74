package com.cyterex.ifrs9;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.log4j.Logger;

public class CSVparserDriver {

	
	static Logger log = Logger.getLogger(CSVparserDriver.class);

   //Method to copy from local and put data into HDFS
   public void copyFromLocal(String ip, String localFile, String hdfsDir) throws IOException, URISyntaxException
   {
   	
       Configuration configuration = new Configuration();

       // ip is used as the URI authority, so it may be host or host:port.
       FileSystem hdfs = FileSystem.get(new URI("hdfs://"+ip), configuration);

       Path localFilePath = new Path(localFile);
       Path hdfsFilePath = new Path(hdfsDir);
       if(!hdfs.exists(hdfsFilePath))
       {
       	log.info("HDFS FILE PATH to be created => " + hdfsFilePath);
       	hdfs.mkdirs(hdfsFilePath);
    		System.out.println("Existing Folder created.");
       }
       hdfs.copyFromLocalFile(localFilePath, hdfsFilePath);
       System.out.println("File copied from local to HDFS.");
   }
	
	
	// Joins continuation lines into comma separated records; a line starting with capital letters begins a new record.
	private void refineData(String localInPath , String localOutPath) throws IOException
	{

		StringBuilder sb = new StringBuilder();

		PrintWriter writer = new PrintWriter(localOutPath, "UTF-8");
		// A new record starts only when a line begins with an uppercase letter. Lines beginning
		// with blanks, digits or lowercase are joined to the previous record.
		String pattern = "^[A-Z]+"; 

		// Create a Pattern object
		Pattern r = Pattern.compile(pattern);

		// A read error is thrown on to main, so the copy and the job do not run.
		try(BufferedReader in = new BufferedReader(new FileReader(localInPath))){

			int count=0;
			String str;

			while((str = in.readLine()) != null){

				str =  str.replace("\t", "|");

				str =  str.replace(" ", "|");

				// Collapses a separator next to an existing comma before the final conversion, so
				// "A\t,B" becomes "A,B" rather than "A,,B". Runs of blanks still give empty
				// fields.
				str =  str.replace("|,", "|");

				str =  str.replace(",|", "|");

				str =  str.replace("|", ",");

				Matcher m = r.matcher(str);

				// The count > 0 check matters because on the first line sb is empty and trimming
				// its last character would throw, so the first line never flushes.
				if (m.find() && count >0){


					// Drops the comma appended after the last joined line.
					writer.write(sb.toString().substring(0,sb.toString().length()-1));

					writer.write("\n");

					sb = new StringBuilder();

					sb.append(str);

					sb.append(",");

				}else {

					sb.append(str);

					sb.append(",");
				}

				count++;
			}

			// Write the last pending record.
			if (sb.length() > 0) {

				writer.write(sb.toString().substring(0,sb.toString().length()-1));

				writer.write("\n");
			}

		}finally{

			writer.close();

		}
	}
	
	/**
	 * Expects seven positional arguments, args[0] to args[6]. Refining and the HDFS copy finish
	 * before the job is submitted.
	 */
	public static void main(String[] args) throws Exception
	{

		Configuration conf = new Configuration();

		Job job = new Job(conf);

		job.setJarByClass(CSVparserDriver.class);

		job.setMapperClass(CSVparserMapper.class);


		//local input before refining.
		String rawInput = args[0];

		//local output for refining.
		String refinedOutput = args[1];
		
		//HDFS input path copied from local for internal MR processing.
		String hdfsInput = args[2];

		//Map Reduce final output.
		String finalOutput = args[3];

		//Address of the HDFS file system
		String ip =  args[4];

		String startDate = args[5];

		String endDate = args[6];


		CSVparserDriver driver = new CSVparserDriver();

		log.info(" refining Data ... refined data at : " + refinedOutput);

		// Refine raw data into a local file.
		driver.refineData(rawInput, refinedOutput);


		// Call method to copy from local to HDFS.
		log.info(" copying from Local file to HDFS  Data ... from "+refinedOutput+" to : "+ hdfsInput);

		driver.copyFromLocal(ip, refinedOutput, hdfsInput);

		job.setJobName("IFRS CSV Parser PoC");

		// The date bounds reach the map tasks through these configuration keys.
		job.getConfiguration().set("LOWER_DATE", startDate);

		job.getConfiguration().set("HIGHER_DATE",  endDate);

		job.setJarByClass(CSVparserDriver.class);

		job.setMapperClass(CSVparserMapper.class);

		// No reducer is used.
		job.setNumReduceTasks(0);

		// HDFS path should be given here.
		FileInputFormat.addInputPath(job, new Path(hdfsInput + "/*"));

		// This should point to a HDFS path.
		FileOutputFormat.setOutputPath(job, new Path(finalOutput));



		job.setOutputKeyClass(Text.class);

		job.setOutputValueClass(Text.class);

		if (!job.waitForCompletion(true)){
			throw new IOException("Job " + job.getJobID() + " failed.");
		}
	}




}
