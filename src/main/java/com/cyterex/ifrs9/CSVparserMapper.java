/*
 * Filters comma-separated records by date: the first field that parses as an ISO date decides
 * whether the line is written, keyed by its first field with the rest as value.
 */
package com.cyterex.ifrs9;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class CSVparserMapper extends Mapper<LongWritable, Text, Text, Text> {

	private LocalDate lowerDate;

	private LocalDate higherDate;

	// Reads the yyyy-MM-dd bounds set by the driver; a bound that does not parse fails the task.
	@Override
	protected void setup(Context context)
	{
		lowerDate = LocalDate.parse(context.getConfiguration().get("LOWER_DATE"));

		higherDate = LocalDate.parse(context.getConfiguration().get("HIGHER_DATE"));
	}

	// Keeps a record whose first date field lies between the bounds, both included,
	// as its first field and the rest of the record.
	@Override
	protected void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException
	{
		String record = value.toString();

		for (String field : record.split(",")) {

			LocalDate date;
			try {
				date = LocalDate.parse(field);
			} catch (DateTimeParseException e) {
				continue;
			}

			if (!date.isBefore(lowerDate) && !date.isAfter(higherDate)) {

				// A limit of 2 splits only at the first comma, so "Dave,2019-12-31,7" gives key
				// "Dave" and value "2019-12-31,7".
				String[] parts = record.split(",", 2);

				context.write(new Text(parts[0]), new Text(parts.length > 1 ? parts[1] : ""));
			}
			// Only the first parsed date counts; a line with no date writes nothing.
			return;
		}
	}
}
