/*
 * Runs CSVparserDriver end to end against one in-process HDFS cluster shared by all tests: a raw
 * local file is refined into a local CSV, copied to HDFS and filtered by date into part-m-00000,
 * with further cases for a missing input, a failing job and copying into an existing folder.
 */
package com.cyterex.ifrs9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CSVparserDriverTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static MiniDFSCluster cluster;

	@BeforeClass
	public static void startCluster() throws Exception
	{
		cluster = new MiniDFSCluster.Builder(new Configuration()).build();
	}

	@AfterClass
	public static void stopCluster()
	{
		cluster.shutdown();
	}

	@Test
	public void refinesCopiesAndKeepsRecordsInRange() throws Exception
	{
		File raw = tmp.newFile("raw.txt");
		Files.write(raw.toPath(), Arrays.asList("Alice\t2019-01-01\t100", "Bob  2018-12-31\t2019-06-01",
				"Carol\tnote", " continued\t2019-06-15", "9 more", "lower end", "Dave\t,2019-12-31 7", "Eve none"));
		String refined = tmp.getRoot() + "/refined.csv";
		String output = tmp.getRoot() + "/output";
		String address = "localhost:" + cluster.getNameNodePort();

		// Arguments are the raw file, refined CSV, HDFS input URI, output folder, bare namenode
		// address, lower date and upper date.
		CSVparserDriver.main(new String[] { raw.getPath(), refined, "hdfs://" + address + "/input", output, address,
				"2019-01-01", "2019-12-31" });

		// Each tab or space becomes a comma, and the indented, digit-led and lower-case lines end
		// up joined onto Carol's record.
		assertEquals(Arrays.asList("Alice,2019-01-01,100", "Bob,,2018-12-31,2019-06-01",
				"Carol,note,,continued,2019-06-15,9,more,lower,end", "Dave,2019-12-31,7", "Eve,none"),
				Files.readAllLines(new File(refined).toPath()));
		// Bob is dropped because his first date, 2018-12-31, is before the lower bound, though
		// 2019-06-01 is in range; Alice and Dave sit on the included bounds, and Eve has no date.
		assertEquals(Arrays.asList("Alice\t2019-01-01,100", "Carol\tnote,,continued,2019-06-15,9,more,lower,end",
				"Dave\t2019-12-31,7"), Files.readAllLines(new File(output, "part-m-00000").toPath()));
	}

	@Test
	public void stopsOnMissingInputAndOnFailedJob() throws Exception
	{
		String address = "localhost:" + cluster.getNameNodePort();
		String[] args = { tmp.getRoot() + "/raw.txt", tmp.getRoot() + "/refined.csv", "hdfs://" + address + "/unread",
				tmp.getRoot() + "/output", address, "2019-01-01", "2019-12-31" };
		try {
			CSVparserDriver.main(args);
			fail();
		} catch (FileNotFoundException e) {
			// The missing raw file stops the driver before anything reaches HDFS.
			assertFalse(cluster.getFileSystem().exists(new Path("/unread")));
		}

		Files.write(tmp.newFile("raw.txt").toPath(), Arrays.asList("Alice\t2019-01-01"));
		// An impossible date makes LocalDate.parse fail in the mapper's setup, so the job fails.
		args[6] = "2019-02-30";
		try {
			CSVparserDriver.main(args);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().endsWith(" failed."));
		}
	}

	@Test
	public void copiesIntoExistingFolder() throws Exception
	{
		File local = tmp.newFile("records.csv");
		cluster.getFileSystem().mkdirs(new Path("/existing"));

		new CSVparserDriver().copyFromLocal("localhost:" + cluster.getNameNodePort(), local.getPath(), "/existing");

		assertTrue(cluster.getFileSystem().exists(new Path("/existing/records.csv")));
	}
}
