/*
 * Reads block-compact text from a stream and inserts its objects into a segment in batches,
 * stamping a provenance on each object unless the empty string is given. Objects collect in a
 * buffer that is written once it holds at least 1000, and any remainder is written after the last
 * block.
 */
package ai.vital.dydb.query;

import ai.vital.dydb.DynamoDBDriver;
import ai.vital.dydb.core.CoreOperations;
import ai.vital.service.dynamodb.DynamoDBException;
import ai.vital.service.dynamodb.model.DynamoDBVitalSegment;
import ai.vital.vitalservice.VitalStatus;
import ai.vital.vitalsigns.block.BlockCompactStringSerializer;
import ai.vital.vitalsigns.block.BlockCompactStringSerializer.BlockIterator;
import ai.vital.vitalsigns.block.BlockCompactStringSerializer.VitalBlock;
import ai.vital.vitalsigns.model.GraphObject;
import ai.vital.vitalsigns.model.properties.Property_hasProvenance;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class BulkImportImpl {

	/**
	 * Without purge, this writes only when the buffer holds 1000 or more objects. With purge, it
	 * writes any objects left in the buffer. A whole block is added before the check, so with
	 * blocks of 400 objects nothing is written until the third block, which sends 1200 objects in
	 * one call.
	 */
	private static void flushBuffer(DynamoDBDriver driver, DynamoDBVitalSegment segment, List<GraphObject> buffer, boolean purge) throws DynamoDBException {
		
		if(buffer.size() < 1000 && !purge) return;
		if(purge && buffer.size() < 1) return;
		
		CoreOperations.batchInsertObjects(driver, segment, buffer );
		buffer.clear();
		
	}

	public static VitalStatus bulkImport(DynamoDBDriver driver, DynamoDBVitalSegment segment, InputStream inputStream,
			String provenance) throws IOException {
		
		BlockIterator iterator = BlockCompactStringSerializer.getBlocksIterator(new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8)), false);
		
		int c = 0;
		
		List<GraphObject> buffer = new ArrayList<GraphObject>();
		
		while(iterator.hasNext()) {
			
			VitalBlock block = iterator.next();
			
			List<GraphObject> blockObjects = block.toList();
			
			for(GraphObject g : blockObjects) {
				// The empty string keeps each object's provenance as read; any other argument is
				// set on every object in the block.
				if(!"".equals(provenance)) {
					g.set(Property_hasProvenance.class, provenance);
				}
			}
			
			buffer.addAll(blockObjects);
			
			// The method declares only IOException, so DynamoDBException is wrapped in an
			// unchecked exception.
			try {
				flushBuffer(driver, segment, buffer, false);
			} catch (DynamoDBException e) {
				throw new RuntimeException(e);
			}
			
			// The count includes objects still in the buffer, which are written by the final
			// purge.
			c += blockObjects.size();
			
		}
		
		int totalImportedObjects = c;
		
		try {
			// Writes the last partial batch; an empty buffer is skipped.
			flushBuffer(driver, segment, buffer, true);
		} catch (DynamoDBException e) {
			throw new RuntimeException(e);
		}
		
		VitalStatus status = VitalStatus.withOKMessage("Imported " + totalImportedObjects + " object(s)");
		status.setSuccesses(totalImportedObjects);
		return status;
		
		
	}

}
