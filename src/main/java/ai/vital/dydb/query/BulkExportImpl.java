/*
 * Exports every item of a segment's tables to a stream as block-compact text, one block per
 * object, scanning each table page by page. When a provenance is given, objects whose provenance
 * value is not equal to it are skipped and counted. The returned status reports the number
 * written, plus the number filtered out when filtering was used.
 */
package ai.vital.dydb.query;

import ai.vital.dydb.DynamoDBDriver;
import ai.vital.dydb.core.CoreUtils;
import ai.vital.dydb.core.VitalSignsToDynamoDBBridge;
import ai.vital.service.dynamodb.model.DynamoDBVitalSegment;
import ai.vital.vitalservice.VitalStatus;
import ai.vital.vitalsigns.block.BlockCompactStringSerializer;
import ai.vital.vitalsigns.model.GraphObject;
import ai.vital.vitalsigns.model.properties.Property_hasProvenance;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class BulkExportImpl {

	public static VitalStatus bulkExport(DynamoDBDriver driver, DynamoDBVitalSegment segment,
			OutputStream outputStream, String provenance) throws IOException {
		
		List<String> availableTables = CoreUtils.getAvailableTables(driver, segment);
		

		// The writer is flushed at the end but never closed, so the caller's stream stays open and
		// remains the caller's to close.
		OutputStreamWriter osw = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
		BlockCompactStringSerializer b = new BlockCompactStringSerializer(osw);
		
		int c = 0;
		int f = 0;
		
		for(String at : availableTables) {
			
			ScanRequest scanRequest = new ScanRequest(at).withConsistentRead(false);
			
			
			boolean first = true;
			
			Map<String, AttributeValue> last = null;
			
			ScanResult scanResult = null;
			
			// using cursor API
			while(first || last != null) {
				first = false;
				scanRequest.setExclusiveStartKey(last);
			  scanResult = driver.getClient().scan(scanRequest);

			  for(Map<String, AttributeValue> member : scanResult.getItems()) {
					
					GraphObject o = VitalSignsToDynamoDBBridge.dynDBToGraphObject(driver, segment, member);
					
					if(provenance != null) {
						Object objectProvenance = o.getRaw(Property_hasProvenance.class);
						// Objects with no provenance are also filtered out whenever a provenance
						// is requested.
						if(objectProvenance== null || !provenance.equals(objectProvenance)) {
							f++;
							continue;
						}
					}
					
					b.startBlock();
					
					b.writeGraphObject(o);
					
					b.endBlock();
					
					c++;
					
				}
				
				last = scanResult.getLastEvaluatedKey();
				
			}
			
		}
		
		
		// The serializer writes through the buffered OutputStreamWriter, so without this flush the
		// tail of the output could stay unwritten.
		osw.flush();
		
		// With 10 objects written and 3 skipped the message is "Exported 10 object(s), filtered
		// out 3 object(s)", and successes is set to 10.
		VitalStatus status = VitalStatus.withOKMessage("Exported " + c + " object(s)" + ( ( provenance != null ) ? (", filtered out " + f + " object(s)") : ""));
		status.setSuccesses(c);
		return status;
		
	}
	
}
