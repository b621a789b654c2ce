/*
 * Keeps long string property values of graph objects as objects in one configured S3 bucket, and
 * stages, reads and removes them there. filterS3Properties chooses the string values whose UTF-8
 * size exceeds CoreOperations.MAX_STRING_PROPERTY_LENGTH and builds for each a key of the form
 * root/segment/uri_property from URL-encoded parts. putS3Value writes such an object and getKey
 * reads it back as UTF-8 text. Transactional writes are staged under root/transactions/txId/, and
 * commitTransaction later copies them to their real keys. The deletion methods list keys by prefix
 * page by page, then delete them one at a time when the config marks a fake S3, or in bulk
 * requests otherwise.
 */
package ai.vital.dydb.s3;

import ai.vital.dydb.core.CoreOperations;
import ai.vital.dydb.core.VitalSignsToDynamoDBBridge;
import ai.vital.service.dynamodb.model.DynamoDBVitalSegment;
import ai.vital.vitalsigns.model.GraphObject;
import ai.vital.vitalsigns.model.property.IProperty;
import ai.vital.vitalsigns.model.property.StringProperty;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest.KeyVersion;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class S3Facade {
	
	private AmazonS3Client s3Client;
	
	private S3Config s3Config;
	
	public static final String PREFIX = "::S3::";

	public S3Facade(AmazonS3Client s3Client, S3Config s3Config) {
		super();
		
		// Both arguments are checked here, so every later method can use the client and config
		// without null checks.
		if(s3Client == null) {
			throw new NullPointerException("Amazon S3 client cannot be null!");
		}
		
		if(s3Config == null) {
			throw new NullPointerException("S3Config cannot be null");
		}
		
		this.s3Client = s3Client;
		this.s3Config = s3Config;
	}

	public AmazonS3Client getS3Client() {
		return s3Client;
	}

	/**
	 * Pairs the S3 key derived for one property with the full string to store under it;
	 * putIntoTransaction uses s3Key as the target and value as the content.
	 */
	public static class MappedS3Value {

		public String s3Key;
		
		public String value;
		
		public MappedS3Value(String s3Key, String value) {
			this.s3Key = s3Key;
			this.value = value;
		}
		
	}
	
	/**
	 * Returns a map from filtered property name to its S3 mapping, or a shared immutable empty map
	 * when nothing qualifies, so callers must not add to the result. Null, non-string, empty and
	 * short values are skipped.
	 */
	public Map<String, MappedS3Value> filterS3Properties(DynamoDBVitalSegment segment, GraphObject g) {
		
		Map<String, MappedS3Value> result = null;
		
		for(Map.Entry<String, IProperty> p : g.getPropertiesMap().entrySet()) {
			
			// The filtered name, not the raw map key, is used both as the result key and inside
			// the S3 key.
			String key = VitalSignsToDynamoDBBridge.oldVersionFilter( p.getKey());
			
			IProperty value = p.getValue();
			
			if(value == null) continue;
			
			// Unwrapping lets a wrapped string property be recognised as a StringProperty below.
			value = value.unwrapped();
			
			/**
			 * only string values longer than 1024 bytes are moved to s3
			 */
			
			if(value instanceof StringProperty) {
				String stringValue = ((StringProperty)value).toString();
				
				boolean txt = false;
				
				if(stringValue.isEmpty()) continue;
				
				// The limit is measured in UTF-8 bytes, not characters, so a text of multi-byte
				// characters can pass it with fewer characters than the limit.
				if(stringValue.getBytes(CoreOperations.UTF_8).length > CoreOperations.MAX_STRING_PROPERTY_LENGTH) {
					txt = true;
				}
				
				if(!txt) {
					continue;
				}
				
				String s3Key = null;
				
				try {
					//id
					String u = URLEncoder.encode( g.getURI(), "UTF-8");
					
					//key
					String k = URLEncoder.encode( key, "UTF-8");
					
					String segmentURIEncoded = URLEncoder.encode(segment.getURI(), "UTF-8") ;
					
					// A slash is added only when the root is non-empty and lacks one: root "data"
					// gives "data/seg/uri_prop", while "data/" or "" adds nothing. URL encoding
					// turns '/' and ':' into percent escapes, so each URI stays a single key
					// segment.
					s3Key = s3Config.getRoot() + (s3Config.getRoot().isEmpty() || s3Config.getRoot().endsWith("/") ? "" : '/' ) + segmentURIEncoded + '/' + u + '_' + k;
					
				} catch (UnsupportedEncodingException e) {
					
					throw new RuntimeException(e);
				}
				
				// The map is created only when the first long value is found.
				if(result == null) result = new HashMap<String, MappedS3Value>();
				
				result.put(key, new MappedS3Value(s3Key, stringValue));
				
			}
			
			
		}
		
		if(result == null) return Collections.emptyMap();
		
		return result;
	}
	
	/**
	 * The content length is taken from the UTF-8 bytes, so the exact size is declared for the
	 * in-memory stream.
	 */
	public void putS3Value(String s3KeyEncoded, String value) throws Exception {
		
		ObjectMetadata metadata = new ObjectMetadata();
		
		byte[] bytes = value.getBytes("UTF-8");
		metadata.setContentLength( bytes.length );
		
		PutObjectRequest por = new PutObjectRequest(s3Config.getBucket(), s3KeyEncoded, new ByteArrayInputStream(bytes), metadata);
		
		metadata.setContentMD5(null);
		
		s3Client.putObject(por);
		
		
	}
	
	
	/**
	 * Collects the keys under root/segment/encodedURI_ for every given URI first, and only then
	 * deletes them all.
	 */
	public void deleteSegmentObjects(DynamoDBVitalSegment segment, Collection<String> uris ) {
				
		String p = null;
		
		try {
			String segmentURIEncoded = URLEncoder.encode(segment.getURI(), "UTF-8");
			
			p = s3Config.getRoot() + (s3Config.getRoot().isEmpty() || s3Config.getRoot().endsWith("/") ? "" : '/') + segmentURIEncoded + '/';
			
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}

		List<KeyVersion> keys = new ArrayList<KeyVersion>();
		
		for(String uri : uris) {
			
			String uriEn = null;
			
			try {
				uriEn = URLEncoder.encode(uri, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			// The '_' separator follows the encoded URI, so the prefix matches every "uri_property"
			// object of that URI and not those of longer URIs that start with it.
			ListObjectsRequest req = new ListObjectsRequest().withBucketName(s3Config.getBucket()).withPrefix( p + uriEn + '_' ); 
			
			ObjectListing ol = null;
			
			do /* Breaking down the result in case there are more than 1000 files */ {
				ol = s3Client.listObjects(req);
				
				// The marker for the next page is set before this page is processed; the loop
				// repeats while the listing reports truncation.
				req.setMarker(ol.getNextMarker());
				
				for(S3ObjectSummary si : ol.getObjectSummaries()) {
					String key = si.getKey();
					keys.add( new KeyVersion( key ) );
				}
				
			} while ( ol == null || ol.isTruncated() );
			
		}
		
		if(s3Config.isFakes3()) {
			
			//fake s3: delete objects one by one

			for(KeyVersion k : keys) {
				s3Client.deleteObject(s3Config.getBucket(), k.getKey());
			}
			
		} else {
		
			/**
			 * Delete can handle only 1000 objects, only arrays longer than 1000 requires this logic
			 */
			for ( int i = 0; i < keys.size(); i+= 1000) {
				
				// Slices the collected keys, for example 2500 keys into 0–1000, 1000–2000 and
				// 2000–2500; the quiet flag makes the response report only failures.
				List<KeyVersion> batch = keys.subList(i, Math.min(keys.size(), i + 1000));
				
				DeleteObjectsRequest req = new DeleteObjectsRequest( s3Config.getBucket() ).withQuiet( true );
	
				req.setKeys( batch );
				
				s3Client.deleteObjects( req );
				
			}
		
		}
		
	}
	
	
	/**
	 * The set is copied into a list so it can be sliced into groups of 1000 keys; an empty set
	 * sends no request.
	 */
	public void deleteArbitraryKeys(Set<String> keys) {
		
		List<String> l = new ArrayList<String>(keys);
		
		for ( int i = 0; i < l.size(); i+= 1000) {
			
			List<String> batch = l.subList(i, Math.min(l.size(), i + 1000));
			
			if(s3Config.isFakes3()) {
				
				for( String k : batch ) {
					s3Client.deleteObject(s3Config.getBucket(), k);
				}
				
			} else {
			
				List<KeyVersion> keyVersions = new ArrayList<KeyVersion>();
				
				for(String k : batch) {
					keyVersions.add( new KeyVersion(k) );
				}
				
				DeleteObjectsRequest req = new DeleteObjectsRequest( s3Config.getBucket() ).withQuiet( true );
	
				req.setKeys( keyVersions );
				
				s3Client.deleteObjects( req );
			}
			
		}
		
	}
	
	/**
	 * Removes every object under root/segment/, which covers all property values of all URIs in
	 * the segment.
	 */
	public void deleteSegmentKeys(DynamoDBVitalSegment segment) {
		
		String p = null;
		
		try {
			
			
			String segmentURIEncoded = URLEncoder.encode(segment.getURI(), "UTF-8");
			
			p = s3Config.getRoot() +  (s3Config.getRoot().isEmpty() || s3Config.getRoot().endsWith("/") ? "" : '/' ) +  segmentURIEncoded + '/';
			
		} catch (UnsupportedEncodingException e) {
			
			throw new RuntimeException(e);
		}
		
		deleteKeysWithPrefix(p);
		
	}

	/**
	 * Unlike deleteSegmentObjects, each listing page is deleted as soon as it is read, so no key
	 * list builds up.
	 */
	private void deleteKeysWithPrefix(String p) {
		ListObjectsRequest req = new ListObjectsRequest().withBucketName(s3Config.getBucket()).withPrefix( p ); 
		
		ObjectListing ol = null;
		
		do /* Breaking down the result in case there are more than 1000 files */ {
			ol = s3Client.listObjects(req);
			
			req.setMarker(ol.getNextMarker());
			
			List<KeyVersion> listNames = new ArrayList<KeyVersion>();
			
			for(S3ObjectSummary si : ol.getObjectSummaries()) {
				String key = si.getKey();
				listNames.add( new KeyVersion( key ) );
			}
			
			// An empty page is skipped, so no delete request without keys is sent.
			if(listNames.size() > 0) {
				
				if(s3Config.isFakes3()) {
					
					//fake s3: delete objects one by one
					for(KeyVersion k : listNames) {
						s3Client.deleteObject(s3Config.getBucket(), k.getKey());
					}
					
				} else {
				
					DeleteObjectsRequest delObjReq = new DeleteObjectsRequest( s3Config.getBucket() ).withQuiet( true );
					
					delObjReq.setKeys( listNames );
					
					s3Client.deleteObjects( delObjReq );
				
				}
			}
			
			
		} while ( ol == null || ol.isTruncated() );


		try {
			//remove prefix too if empty exists
			s3Client.deleteObject(s3Config.getBucket(), p);
		} catch(Exception e) {
			// A failure to remove the prefix object is only printed; the deletions already done
			// stand.
			e.printStackTrace();
		}
		
	}

	
	/**
	 * Reads the whole object into memory in 64 KiB chunks and decodes it as UTF-8; I/O errors
	 * become RuntimeExceptions, and the stream is closed in finally with close errors ignored.
	 */
	public String getKey( String s3KeyEncoded ) {
		
		S3ObjectInputStream in = null;
		
		try {
	
			in = s3Client.getObject(s3Config.getBucket(), s3KeyEncoded).getObjectContent();
	
			int read = -1;
			
			byte [] bytes = new byte[65536];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// read returns -1 at end of stream, which ends the loop.
			while ( ( read = in.read(bytes) ) >= 0 ) {
				out.write(bytes, 0, read);
			}
			
			return out.toString("UTF-8");
			
		} catch(IOException e) {
			throw new RuntimeException(e);
		} finally {
			if(in != null) {
				try {
					in.close(); 
				}catch (Exception e){
				}
			}
		}
				
	}
	
	
	/**
	 * Asks for the bucket location as a reachability check; any client error propagates to the
	 * caller.
	 */
	public void ping() throws Exception {
		this.s3Client.getBucketLocation(s3Config.getBucket());
	}
	
	/**
	 * The target key is URL-encoded once more, so "r/seg/u_k" is staged as "r%2Fseg%2Fu_k"
	 * directly under the transaction prefix, and existing '%' signs become %25; commitTransaction
	 * decodes it once to restore the target.
	 */
	public void putIntoTransaction(String txId, MappedS3Value mv) throws Exception {
		
		putS3Value(
				s3Config.getRoot() + (s3Config.getRoot().isEmpty() || s3Config.getRoot().endsWith("/") ? "" : '/') + "transactions/" + txId + "/" + URLEncoder.encode(mv.s3Key, "UTF-8"), mv.value);
		
	}
	
	/**
	 * Discards all staged values of a transaction without applying them.
	 */
	public void deleteTransactionObjects(String txId) throws Exception {
		
		deleteKeysWithPrefix(s3Config.getRoot() + (s3Config.getRoot().isEmpty() || s3Config.getRoot().endsWith("/") ? "" : '/') + "transactions/" + txId + "/");
		
	}
	
	/**
	 * For each staged object, writes its content to the decoded target key, or deletes that key
	 * when the content is empty, and then removes the staged copy.
	 */
	public void commitTransaction(String txId) throws Exception {
	
		String p = s3Config.getRoot() + (s3Config.getRoot().isEmpty() || s3Config.getRoot().endsWith("/") ? "" : '/') + "transactions/" + txId + "/";
		
		ListObjectsRequest req = new ListObjectsRequest().withBucketName(s3Config.getBucket()).withPrefix( p ); 
		
		ObjectListing ol = null;
		
		do /* Breaking down the result in case there are more than 1000 files */ {
			ol = s3Client.listObjects(req);
			
			req.setMarker(ol.getNextMarker());
			
			for(S3ObjectSummary si : ol.getObjectSummaries()) {
				String key = si.getKey();
				
				//keys are the encoded target keys prefixed with the transaction prefix
				
				String u = key.substring( p.length() );
				
				// Decoding once reverses the extra encoding from putIntoTransaction and yields the
				// real target key.
				u = URLDecoder.decode(u, "UTF-8");
				
				String data = getKey( key );
				
				if(data.length() == 0) {
					//empty value marks a deleted object
					try {
						s3Client.deleteObject(s3Config.getBucket(), u);
					} catch(Exception e) {
						//ignore
					}
				} else {
					// The target is written before the staged copy is deleted, so a failure here
					// leaves the staged object for a later run.
					putS3Value(u, data);
				}
				
				//after copy remove key
				s3Client.deleteObject(s3Config.getBucket(), key);
				
			}
			
		} while ( ol == null || ol.isTruncated() );
		
		try {
			//remove prefix too if empty exists
			
			s3Client.deleteObject(s3Config.getBucket(), p);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}

	public S3Config getS3Config() {
		return s3Config;
	}
	
	/**
	 * Returns true only when this call created the bucket; it checks the bucket name against every
	 * bucket the client lists.
	 */
	public boolean createBucketIfNotExists() {
		
		List<Bucket> bs = s3Client.listBuckets();
		for(Bucket b : bs) {
			if(s3Config.getBucket().equals(b.getName())) {
				return false;
			}
		}
		
		s3Client.createBucket(s3Config.getBucket());
		
		return true;
	}
	
	/**
	 * Same name check as createBucketIfNotExists, without creating anything.
	 */
	public boolean bucketExists() {
		
		List<Bucket> bs = s3Client.listBuckets();
		for(Bucket b : bs) {
			if(s3Config.getBucket().equals(b.getName())) {
				return true;
			}
		}
		
		return false;
	}
	
	public void deleteBucket() {
		s3Client.deleteBucket(s3Config.getBucket());
	}
	
	
	
}
