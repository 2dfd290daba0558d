/*
 * Builds a multipart POST request with one text part per name/value pair and one file part per
 * file-name/path pair, and describes those inputs in the action template. getMethod creates the
 * PostMethod with a closing connection header. caughtInitMethod fills a given PostMethod: it reads
 * the delimited lists from the ActionRequest, checks that each pair of lists has matching lengths,
 * and sets a multipart body with the string parts first and the file parts after them.
 */
package com.lanvezo.pas.content.commons.util.http;

import com.hp.oo.utils.ListProc;
import com.hp.oo.utils.StringUtils;
import com.iconclude.webservices.extensions.java.types.ActionRequest;
import com.iconclude.webservices.extensions.java.types.ActionResult;
import com.iconclude.webservices.extensions.java.types.ActionTemplate;
import com.iconclude.webservices.extensions.java.types.Map;
import com.iconclude.webservices.extensions.java.types.RASBinding;
import com.iconclude.webservices.extensions.java.util.RASBindingFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

public class HttpClientMultipartPost extends HTTPClient<PostMethod> {

    /**
     * Returns the label MULTIPARTPOST, although the request itself is sent with the HTTP verb
     * POST.
     */
    protected String getOperationName(){
		return "MULTIPARTPOST";
	}

    public ActionTemplate getActionTemplate() {
        ActionTemplate actionTemplate = new ActionTemplate();
        actionTemplate.setDescription(getBaseDescription()+ getInputsDescription() +
                    "followRedirects - not used: a POST cannot follow redirects by itself, a redirect comes back as REDIRECTION.\n" +
                    "delimiter - A delimiter that seperates the elements in the name and value list.\n" +
                    "nameList - A list containing the names of inputs that should be used for the post operation\n" +
                    "valueList - A list containing the values of inputs that should be used for the operation MUST be the same length as the list of names\n" +
                    "fileNameList - A list containing the names of file parameters that should be used for the post operation\n" +
                    "fileValueList - A list containing the values of file parameters that should be used for the operation MUST be the same length as the list of file names\n" +
                    getResultsDescription()+
                    getResponseDescription());

        // This one binding object, with assignFrom and assignTo both false, is added for all six
        // inputs, so any change to it affects every one of them.
        RASBinding binding = RASBindingFactory.createEmptyRASBinding();
        binding.assignFrom = false;
        binding.assignTo = false;
        Map parameters = getParameters();
        parameters.add("followRedirects", binding);
        parameters.add("delimiter", binding);
        parameters.add("nameList", binding);
        parameters.add("valueList", binding);
        parameters.add("fileNameList", binding);
        parameters.add("fileValueList", binding);
        actionTemplate.setParameters(parameters);

        actionTemplate.setResultFields(getResultFields());
        actionTemplate.setResponses(getResponses());

        return actionTemplate;
    }

    /**
     * Reads the delimiter, the four lists and characterSet from the request. It throws when all
     * four lists are empty or when a paired list's element counts differ. A list given without its
     * partner, such as names without values, adds no parts.
     */
    @Override
    protected void caughtInitMethod(PostMethod method, ActionRequest parameters) throws Exception {
        // an entity enclosing method cannot follow redirects by itself: a 3xx comes back as REDIRECTION
        method.setFollowRedirects(false);
        List<String> nameInputs;

		List<String> nameValues;

		List<String> fileInputs;

		List<String> fileValues;
		final String DEFAULT_CHARACTER_SET="UTF-8";

		String delimiter = StringUtils.resolveString(parameters,"delimiter");
		String inputNameList = StringUtils.resolveString(parameters,"nameList");
        String inputValueList = StringUtils.resolveString(parameters, "valueList");

		String inputFileNameList   = StringUtils.resolveString(parameters,"fileNameList");
		String inputFileValueList = StringUtils.resolveString(parameters, "fileValueList");
		String characterSet=StringUtils.resolveString(parameters,"characterSet");
		// A missing or empty characterSet falls back to UTF-8, which then encodes every string and
		// file part.
		if (characterSet == null || characterSet.length() == 0) {
			characterSet = DEFAULT_CHARACTER_SET;
		}

        // The trim means a delimiter made only of spaces is replaced by a comma as well.
        if(delimiter == null || delimiter.trim().equals(""))
            delimiter = ",";
        nameInputs=new ArrayList<String>();
		nameValues=new ArrayList<String>();
		fileInputs=new ArrayList<String>();
		fileValues=new ArrayList<String>();

        if(characterSet.length() == 0)
                characterSet = null;
        // The method fails here only when all four lists are empty; any one non-empty list lets it
        // continue.
        if(inputNameList.length() == 0 && inputValueList.length() == 0 && inputFileNameList.length() == 0 && inputFileValueList.length() == 0 ){
            throw new Exception("Required input not provided: input names and values or file names and file values are required.");
		}

        if(inputNameList.length() > 0 && inputValueList.length() > 0){
            // Pattern.quote makes split treat the delimiter literally, so "|" or "." split on that
            // character. For example, "name1,name2,name3" against "value1,value2,value3" gives 3
            // and 3 and passes, while "a,b" against "1" throws. String.split drops trailing empty
            // strings, so "a,b," counts as 2.
            if(inputNameList.split(Pattern.quote(delimiter)).length != inputValueList.split(Pattern.quote(delimiter)).length)
                throw new Exception("Invalid inputs: input name list and input value list must have the same length");
			else{
                if(delimiter.length() == 0){
                    nameInputs.add(inputNameList);
                    nameValues.add(inputValueList);
                }
                else{
                    // The lists actually used come from ListProc.toList, and their sizes are
                    // checked again, apart from the split count above.
                    nameInputs = ListProc.toList(inputNameList, delimiter);
                    nameValues =ListProc.toList(inputValueList, delimiter);
                    if(nameInputs.size() != nameValues.size())
                    throw new Exception("Invalid inputs: input name list and input value list must have the same length");
                }

			}
		}

        // Applies the same pairing check to the file part names and the file paths.
        if(inputFileNameList.length() > 0 && inputFileValueList.length() > 0){
            System.out.println("delimiter: "+delimiter);
            if(inputFileNameList.split(Pattern.quote(delimiter)).length != inputFileValueList.split(Pattern.quote(delimiter)).length)
                throw new Exception("Invalid inputs: input file name list and input file value list must have the same length");
			else{
                if(delimiter.length() == 0){
                    fileInputs.add(inputFileNameList);
                    fileValues.add(inputFileValueList);
                }
                else{
                    fileInputs = ListProc.toList(inputFileNameList, delimiter);
                    fileValues =ListProc.toList(inputFileValueList, delimiter);
                    if(fileInputs.size() != fileValues.size())
                    throw new Exception("Invalid inputs: input file name list and input file value list must have the same length");
                }

			}
		}


		// The array holds every part. With main's 3 names and 2 files it has 5 slots: string parts
		// at 0 to 2 and file parts at 3 and 4.
		Part[] parts = new Part[nameInputs.size()+fileInputs.size()];
        for (int count = 0; count < nameInputs.size(); count++) {
			parts[count] = new StringPart(nameInputs.get(count),nameValues.get(count),characterSet);
		}

		// file parts follow the string parts
		int partsIndx=nameInputs.size();
		for (int count = 0; count < fileInputs.size(); count++) {
			// Each file value is used as a path; f.getName() keeps only its last path element as
			// the file name sent in the part.
			File f = new File(fileValues.get(count));
			parts[partsIndx] =new FilePartI18N(fileInputs.get(count),f.getName(),f,null,characterSet);
			partsIndx++;
		}

		// The parts are encoded in array order, using the method's own parameters.
		method.setRequestEntity(new MultipartRequestEntity(parts, method.getParams()));

	}

    @Override
    protected PostMethod getMethod(String url) {
        // "Connection: Close" asks the server to close the connection after it responds.
        PostMethod multipartPost = new PostMethod(url);
        multipartPost.setRequestHeader("Connection", "Close");
        return multipartPost;
    }

	/**
	 * Sample driver: sends three name/value pairs, two file paths and a URL through the inherited
	 * execute with a null session context and registry, then prints the return code, the exception
	 * and the first three result entries.
	 */
	public static void main(String[] args) {
		ActionRequest ar = new ActionRequest();
		Map map = new Map();

		map.add("delimiter", ",");
		map.add("nameList", "name1,name2,name3");
		map.add("valueList", "value1,value2,value3");
		map.add("fileNameList", "file1,file2");
		map.add("fileValueList", "c:\\temp\\file1.txt,c:\\temp\\file2.txt");
		map.add("url", "http://testserver.example:8032/response.asp");
		ar.setParameters(map);

		HttpClientMultipartPost mw = new HttpClientMultipartPost();
		try {
			ActionResult ares = mw.execute(null, ar, null);
			System.out.println(ares.getReturnCode());
			System.out.println(ares.getException());
			System.out.println(ares.getEntries()[0].getValue());
			System.out.println(ares.getEntries()[1].getName()+"---"+ares.getEntries()[1].getValue());
			System.out.println(ares.getEntries()[2].getName()+"---"+ares.getEntries()[2].getValue());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
