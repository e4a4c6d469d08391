/*
 * Converts SMS planning objects to and from org.json form. Serialize methods write an entity's
 * fields into a JSONWriter, and parse methods build entities from a JSONObject or a JSONArray.
 * Template serialization nests suggested items and files by calling the matching serializers
 * inside arrays, and template parsing delegates to the item and file parsers in the same way. Each
 * serialize method writes only key/value pairs, so the caller must open an object on the writer
 * before the call and close it afterwards. Caught failures are rethrown as
 * SMSSerializationException wrapping the cause; some methods catch any Throwable, while others
 * catch only JSONException.
 */
package com.belrotix.zimmer.sms.planning;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Every method is static and the class holds no state, so the methods can be called in any order.
 */
public class SerializationHelper {


    // SMSAccount
    public static void serialize(SMSAccount account, JSONWriter jsonWriter) throws SMSSerializationException {
        // A key is written only when its getter is non-null, so an absent id or name leaves the
        // key out instead of writing JSON null. The caller must have called object() on the writer
        // first and must call endObject() afterwards.
        try {
            if (account.getSmsAccountId() != null) jsonWriter.key("smsAccountId").value(account.getSmsAccountId());
            if (account.getName() != null) jsonWriter.key("name").value(account.getName());
            if (account.getAccountNumber() != null) jsonWriter.key("accountNumber").value(account.getAccountNumber());
        }
        catch (Throwable e) {
            // Any Throwable is wrapped, including a runtime exception from a getter or an
            // out-of-order writer call, so callers handle a single exception type.
            throw new SMSSerializationException("Unexpected exception occurred while serializing a SMSAccount.", e);
        }
    }

    public static SMSAccount[] parseSMSAccounts(JSONArray jsonArray) throws SMSSerializationException {
        try {
            // A null array and an empty array both give a zero-length result, never null.
            if (jsonArray == null || jsonArray.length() == 0) return new SMSAccount[0];
            SMSAccount[] accounts = new SMSAccount[jsonArray.length()];
            // getJSONObject throws when an element is not an object, and any element failure
            // aborts the whole call. For [{...}, "x", {...}], no partial array is returned. An
            // SMSSerializationException from parseSMSAccount is caught below and wrapped a second
            // time.
            for (int i = 0; i < accounts.length; i++) accounts[i] = parseSMSAccount(jsonArray.getJSONObject(i));
            return accounts;
        }
        catch (Throwable e) {
            throw new SMSSerializationException("Unexpected exception occurred while parsing a SMSAccount.", e);
        }
    }

    public static SMSAccount parseSMSAccount(JSONObject jsonObject) throws SMSSerializationException {
        try {
            // Missing keys take org.json defaults: optLong gives 0 and optString gives an empty
            // string. So {} yields an account with id 0 and an empty name and number.
            return new SMSAccount(
                    jsonObject.optLong("smsAccountId"),
                    jsonObject.optString("name"),
                    jsonObject.optString("accountNumber")
            );
        }
        catch (Throwable e) {
            throw new SMSSerializationException("Unexpected exception occurred while parsing a SMSAccount.", e);
        }
    }


    // SMSError
    public static SMSError parseSMSError(JSONObject jsonObject) throws SMSSerializationException {
        try {
            // Both keys are required. getInt and getString throw JSONException when a key is
            // missing or not convertible, and the catch wraps it. Only JSONException is caught
            // here, so other exceptions pass through unwrapped.
            return new SMSError(
                    jsonObject.getInt("code"),
                    jsonObject.getString("message")
            );
        }
        catch (JSONException e) {
            throw new SMSSerializationException("Unexpected exception occurred while parsing a SMSError.", e);
        }
    }


    // SMSSession
    public static SMSSession parseSMSSession(JSONObject jsonObject) throws SMSSerializationException {
        try {
            // All four keys are required, so a missing smsContactId fails the whole parse instead
            // of defaulting to 0.
            return new SMSSession(
                    jsonObject.getString("sessionKey"),
                    jsonObject.getLong("smsUserId"),
                    jsonObject.getLong("smsDistributorId"),
                    jsonObject.getLong("smsContactId")
            );
        }
        catch (JSONException e) {
            throw new SMSSerializationException("Unexpected exception occurred while parsing a SMSSession.", e);
        }
    }


    // SMSCase
    public static SMSCase[] parseSMSCases(JSONArray jsonArray) throws SMSSerializationException {
        try {
            // Follows the same rules as parseSMSAccounts: null or empty input gives an empty
            // array, and one bad element fails the whole call.
            if (jsonArray == null || jsonArray.length() == 0) return new SMSCase[0];
            SMSCase[] smsCases = new SMSCase[jsonArray.length()];
            for (int i = 0; i < smsCases.length; i++) smsCases[i] = parseSMSCase(jsonArray.getJSONObject(i));
            return smsCases;
        }
        catch (Throwable e) {
            throw new SMSSerializationException("Unexpected exception occurred while parsing a SMSCase.", e);
        }
    }

    public static SMSCase parseSMSCase(JSONObject jsonObject) throws SMSSerializationException {
        try {
            SMSCase smsCase = new SMSCase();
            // smsCaseId is the only required scalar here, because getLong throws when it is
            // absent; every other scalar falls back to an optXxx default.
            smsCase.setSmsCaseId(jsonObject.getLong("smsCaseId"));
            // The default of -1 lets an absent key be told apart from a present one. Only a
            // positive value sets the date, so 0, a negative value or a missing key leaves the
            // surgery date unset. For example, 5000 gives a Date 5000 ms after the epoch, while 0
            // sets nothing. The second optLong call reads the same value again.
            long surgeryDateMilliSec = jsonObject.optLong("surgeryDate", -1);
            if (surgeryDateMilliSec > 0) smsCase.setSurgeryDate(new Date(jsonObject.optLong("surgeryDate")));
            smsCase.setAccountId(jsonObject.optLong("smsAccountId"));
            smsCase.setAccountName(jsonObject.optString("accountName"));
            smsCase.setAccountNumber(jsonObject.optString("accountNumber"));
            smsCase.setSmsSurgeonId(jsonObject.optLong("smsSurgeonId"));
            smsCase.setSurgeonFirstName(jsonObject.optString("surgeonFirstName"));
            smsCase.setSurgeonLastName(jsonObject.optString("surgeonLastName"));
            smsCase.setPatientFirstName(jsonObject.optString("patientFirstName"));
            smsCase.setPatientLastName(jsonObject.optString("patientLastName"));
            smsCase.setPatientId(jsonObject.optString("patientId"));
            // A missing bodySide is passed to BodySide.parse as -1.
            smsCase.setBodySide(BodySide.parse(jsonObject.optInt("bodySide", -1)));

            // associatedSMSTemplateIds must be present as an array, because getJSONArray throws
            // JSONException otherwise and the case fails to parse.
            JSONArray smsTemplateIds = jsonObject.getJSONArray("associatedSMSTemplateIds");
            if (smsTemplateIds != null) {
                List<Long> smsTemplateIdList = new ArrayList<>(smsTemplateIds.length());
                for (int i = 0; i < smsTemplateIds.length(); i++) {
                    // Entries that cannot be read as a number fall back to -1. The check below
                    // drops every negative id but keeps 0, so [3, "x", 0, -2] yields [3, 0].
                    long smsTemplateId = smsTemplateIds.optLong(i, -1);
                    if (smsTemplateId > -1) smsTemplateIdList.add(smsTemplateId);
                }
                smsCase.setAssociatedSMSTemplateIds(smsTemplateIdList);
            }
            else smsCase.setAssociatedSMSTemplateIds(new ArrayList<Long>(0));

            return smsCase;
        }
        catch (JSONException e) {
            throw new SMSSerializationException("Unexpected exception occurred while parsing a SMSCase.", e);
        }
    }


    // SMSTemplate
    public static void serialize(SMSTemplate smsTemplate, JSONWriter jsonWriter) throws SMSSerializationException {
        try {
            // Uses the same omit-if-null rule as the account serializer. The enclosing object is
            // opened and closed by the caller.
            if (smsTemplate.getSmsTemplateId() != null) jsonWriter.key("smsTemplateId").value(smsTemplate.getSmsTemplateId());
            if (smsTemplate.getTemplateId() != null) jsonWriter.key("templateId").value(smsTemplate.getTemplateId());
            if (smsTemplate.getSmsCaseId() != null) jsonWriter.key("smsCaseId").value(smsTemplate.getSmsCaseId());
            // status is written as its numeric id, the value TemplateStatus.parse reads back.
            // bodySide below is likewise written as its id.
            if (smsTemplate.getStatus() != null) jsonWriter.key("status").value(smsTemplate.getStatus().getId());
            if (smsTemplate.getDescription() != null) jsonWriter.key("description").value(smsTemplate.getDescription());
            if (smsTemplate.getSmsSurgeonId() != null) jsonWriter.key("smsSurgeonId").value(smsTemplate.getSmsSurgeonId());
            if (smsTemplate.getSurgeonFirstName() != null) jsonWriter.key("surgeonFirstName").value(smsTemplate.getSurgeonFirstName());
            if (smsTemplate.getSurgeonLastName() != null) jsonWriter.key("surgeonLastName").value(smsTemplate.getSurgeonLastName());
            if (smsTemplate.getPatientFirstName() != null) jsonWriter.key("patientFirstName").value(smsTemplate.getPatientFirstName());
            if (smsTemplate.getPatientLastName() != null) jsonWriter.key("patientLastName").value(smsTemplate.getPatientLastName());
            if (smsTemplate.getPatientId() != null) jsonWriter.key("patientId").value(smsTemplate.getPatientId());
            if (smsTemplate.getBodySide() != null) jsonWriter.key("bodySide").value(smsTemplate.getBodySide().getId());
            if (smsTemplate.getNote() != null) jsonWriter.key("note").value(smsTemplate.getNote());

            // suggestedItems is always written, as an empty array when the list is null or empty.
            // This keeps parseSMSTemplate working, since it requires the key through getJSONArray.
            jsonWriter.key("suggestedItems");
            // In org.json, array() and object() return the same writer, so suggestedItemsArray and
            // jsonWriter are one writer and the endArray below closes this array.
            JSONWriter suggestedItemsArray = jsonWriter.array();
            if (smsTemplate.getSuggestedItems() != null && !smsTemplate.getSuggestedItems().isEmpty()) {
                for (SMSTemplateSuggestedItem templateItem : smsTemplate.getSuggestedItems()) {
                    // Null entries are skipped rather than written, so the output can hold fewer
                    // items than the list.
                    if (templateItem == null) continue;
                    // Each item needs its own object() and endObject() around the serialize call,
                    // because the item serializer writes only keys.
                    JSONWriter suggestedItemWriter = suggestedItemsArray.object();
                    serialize(templateItem, suggestedItemWriter);
                    suggestedItemsArray.endObject();
                }

            }
            jsonWriter.endArray();

            // files follows the same always-present-array and skip-null rules as suggestedItems.
            jsonWriter.key("files");
            JSONWriter filesArray = jsonWriter.array();
            if (smsTemplate.getFiles() != null && !smsTemplate.getFiles().isEmpty()) {
                for (SMSFile file : smsTemplate.getFiles()) {
                    if (file == null) continue;
                    JSONWriter fileWriter = filesArray.object();
                    serialize(file, fileWriter);
                    filesArray.endObject();
                }

            }
            jsonWriter.endArray();
        }
        catch (Throwable e) {
            throw new SMSSerializationException("Unexpected exception occurred while serializing a SMSTemplate.", e);
        }
    }

    public static SMSTemplate[] parseSMSTemplates(JSONArray jsonArray) throws SMSSerializationException {
        try {
            // Null or empty input gives an empty array, and one bad element fails the whole call.
            if (jsonArray == null || jsonArray.length() == 0) return new SMSTemplate[0];
            SMSTemplate[] smsTemplates = new SMSTemplate[jsonArray.length()];
            for (int i = 0; i < smsTemplates.length; i++) smsTemplates[i] = parseSMSTemplate(jsonArray.getJSONObject(i));
            return smsTemplates;
        }
        catch (Throwable e) {
            throw new SMSSerializationException("Unexpected exception occurred while parsing a SMSTemplate.", e);
        }
    }

    public static SMSTemplate parseSMSTemplate(JSONObject jsonObject) throws SMSSerializationException {
        try {
            SMSTemplate smsTemplate = new SMSTemplate();
            // smsTemplateId is required; getLong throws when it is absent, and the template is
            // rejected.
            smsTemplate.setSmsTemplateId(jsonObject.getLong("smsTemplateId"));
            smsTemplate.setTemplateId(jsonObject.optString("templateId"));
            // A missing status becomes -1, which TemplateStatus.parse maps to PLANNING, as it does
            // any unknown id such as 9.
            smsTemplate.setStatus(TemplateStatus.parse(jsonObject.optInt("status", -1)));
            smsTemplate.setDescription(jsonObject.optString("description"));
            smsTemplate.setSmsSurgeonId(jsonObject.optLong("smsSurgeonId"));
            smsTemplate.setSurgeonFirstName(jsonObject.optString("surgeonFirstName"));
            smsTemplate.setSurgeonLastName(jsonObject.optString("surgeonLastName"));
            smsTemplate.setPatientFirstName(jsonObject.optString("patientFirstName"));
            smsTemplate.setPatientLastName(jsonObject.optString("patientLastName"));
            smsTemplate.setPatientId(jsonObject.optString("patientId"));
            smsTemplate.setBodySide(BodySide.parse(jsonObject.optInt("bodySide", -1)));
            smsTemplate.setNote(jsonObject.optString("note"));
            // Unlike the surgery date in parseSMSCase, this date is always set: a missing
            // smsCaseDate gives a Date of 0 milliseconds. smsCaseDate and smsCaseProcedure are
            // read here but are not written by the template serializer.
            smsTemplate.setSmsCaseDate(new Date(jsonObject.optLong("smsCaseDate", 0)));
            smsTemplate.setSmsCaseProcedure(jsonObject.optString("smsCaseProcedure"));
            // smsCaseId is set only when it is positive, so 0 or a missing key leaves the field at
            // the value SMSTemplate starts with.
            long smsCaseId = jsonObject.optLong("smsCaseId", 0);
            if (smsCaseId > 0) smsTemplate.setSmsCaseId(smsCaseId);

            // suggestedItems and files must both be present as arrays or getJSONArray throws. The
            // template serializer always writes both keys.
            JSONArray suggestedItemsJSON = jsonObject.getJSONArray("suggestedItems");
            if (suggestedItemsJSON != null) {
                List<SMSTemplateSuggestedItem> suggestedItems = new ArrayList<>(suggestedItemsJSON.length());
                for (int i = 0; i < suggestedItemsJSON.length(); i++) {
                    // getJSONObject throws when an element is not an object, which fails the whole
                    // template rather than skipping the element.
                    JSONObject suggestedItemJSON = suggestedItemsJSON.getJSONObject(i);
                    if (suggestedItemJSON != null) {
                        SMSTemplateSuggestedItem suggestedItem = parseSMSTemplateSuggestedItem(suggestedItemJSON);
                        if (suggestedItem != null) suggestedItems.add(suggestedItem);
                    }
                }
                smsTemplate.setSuggestedItems(suggestedItems);
            }
            else smsTemplate.setSuggestedItems(new ArrayList<SMSTemplateSuggestedItem>(0));

            JSONArray filesJSON = jsonObject.getJSONArray("files");
            if (filesJSON != null) {
                // Files are parsed in array order and appended, so their order matches the input.
                List<SMSFile> files = new ArrayList<>(filesJSON.length());
                for (int i = 0; i < filesJSON.length(); i++) {
                    JSONObject fileJSON = filesJSON.getJSONObject(i);
                    if (fileJSON != null) {
                        SMSFile file = parseSMSFile(fileJSON);
                        if (file != null) files.add(file);
                    }
                }
                smsTemplate.setFiles(files);
            }
            else smsTemplate.setFiles(new ArrayList<SMSFile>(0));

            return smsTemplate;
        }
        catch (JSONException e) {
            throw new SMSSerializationException("Unexpected exception occurred while parsing a SMSTemplate.", e);
        }
    }


    // SMSTemplateSuggestedItem
    public static void serialize(SMSTemplateSuggestedItem templateSuggestedItem, JSONWriter jsonWriter) throws SMSSerializationException {
        try {
            // Uses the omit-if-null rule. On the way back, a quantity that was left out is parsed
            // as 0.
            if (templateSuggestedItem.getZimmerItemNumber() != null) jsonWriter.key("zimmerItemNumber").value(templateSuggestedItem.getZimmerItemNumber());
            if (templateSuggestedItem.getDescription() != null) jsonWriter.key("description").value(templateSuggestedItem.getDescription());
            if (templateSuggestedItem.getQuantity() != null) jsonWriter.key("quantity").value(templateSuggestedItem.getQuantity());
            if (templateSuggestedItem.getNote() != null) jsonWriter.key("note").value(templateSuggestedItem.getNote());
        }
        catch (Throwable e) {
            throw new SMSSerializationException("Unexpected exception occurred while serializing a SMSTemplateSuggestedItem.", e);
        }
    }

    public static SMSTemplateSuggestedItem parseSMSTemplateSuggestedItem(JSONObject jsonObject) throws SMSSerializationException {
        try {
            // Missing keys give empty strings and a quantity of 0.
            return new SMSTemplateSuggestedItem(
                    jsonObject.optString("zimmerItemNumber"),
                    jsonObject.optString("description"),
                    jsonObject.optInt("quantity"),
                    jsonObject.optString("note")
            );
        }
        catch (Throwable e) {
            throw new SMSSerializationException("Unexpected exception occurred while parsing a SMSTemplateSuggestedItem.", e);
        }
    }


    // SMSFile
    public static void serialize(SMSFile file, JSONWriter jsonWriter) throws SMSSerializationException {
        try {
            // Uses the omit-if-null rule; the caller supplies the surrounding object() and
            // endObject().
            if (file.getSmsFileId() != null) jsonWriter.key("smsFileId").value(file.getSmsFileId());
            if (file.getSmsTemplateId() != null) jsonWriter.key("smsTemplateId").value(file.getSmsTemplateId());
            if (file.getName() != null) jsonWriter.key("name").value(file.getName());
            if (file.getDescription() != null) jsonWriter.key("description").value(file.getDescription());
            if (file.getExtension() != null) jsonWriter.key("extension").value(file.getExtension());
            // size is written unconditionally, unlike every other field in this method.
            jsonWriter.key("size").value(file.getSize());
            if (file.getMimeType() != null) jsonWriter.key("mimeType").value(file.getMimeType());
        }
        catch (Throwable e) {
            throw new SMSSerializationException("Unexpected exception occurred while serializing a SMSFile.", e);
        }
    }

    public static SMSFile parseSMSFile(JSONObject jsonObject) throws SMSSerializationException {
        try {
            // Missing ids and size default to 0, and text fields default to empty strings.
            return new SMSFile(
                    jsonObject.optLong("smsFileId"),
                    jsonObject.optLong("smsTemplateId"),
                    jsonObject.optString("name"),
                    jsonObject.optString("description"),
                    jsonObject.optString("extension"),
                    jsonObject.optInt("size"),
                    jsonObject.optString("mimeType")
            );
        }
        catch (Throwable e) {
            throw new SMSSerializationException("Unexpected exception occurred while parsing a SMSFile.", e);
        }
    }


    // SMSSurgeon
    public static void serialize(SMSSurgeon smsSurgeon, JSONWriter jsonWriter) throws SMSSerializationException {
        try {
            // Only non-null name parts are written, so a surgeon without a middle name has no
            // middleName key.
            if (smsSurgeon.getSmsSurgeonId() != null) jsonWriter.key("smsSurgeonId").value(smsSurgeon.getSmsSurgeonId());
            if (smsSurgeon.getFirstName() != null) jsonWriter.key("firstName").value(smsSurgeon.getFirstName());
            if (smsSurgeon.getMiddleName() != null) jsonWriter.key("middleName").value(smsSurgeon.getMiddleName());
            if (smsSurgeon.getLastName() != null) jsonWriter.key("lastName").value(smsSurgeon.getLastName());
            if (smsSurgeon.getSalutation() != null) jsonWriter.key("salutation").value(smsSurgeon.getSalutation());
            if (smsSurgeon.getSuffix() != null) jsonWriter.key("suffix").value(smsSurgeon.getSuffix());
        }
        catch (Throwable e) {
            throw new SMSSerializationException("Unexpected exception occurred while serializing a SMSSurgeon.", e);
        }
    }

    public static SMSSurgeon[] parseSMSSurgeons(JSONArray jsonArray) throws SMSSerializationException {
        try {
            // Null or empty input gives an empty array, and one bad element fails the whole call.
            if (jsonArray == null || jsonArray.length() == 0) return new SMSSurgeon[0];
            SMSSurgeon[] smsSurgeons = new SMSSurgeon[jsonArray.length()];
            for (int i = 0; i < smsSurgeons.length; i++) smsSurgeons[i] = parseSMSSurgeon(jsonArray.getJSONObject(i));
            return smsSurgeons;
        }
        catch (Throwable e) {
            throw new SMSSerializationException("Unexpected exception occurred while parsing a SMSSurgeon.", e);
        }
    }

    public static SMSSurgeon parseSMSSurgeon(JSONObject jsonObject) throws SMSSerializationException {
        try {
            // Missing keys give id 0 and empty strings, so {} yields a surgeon with no usable
            // name.
            return new SMSSurgeon(
                    jsonObject.optLong("smsSurgeonId"),
                    jsonObject.optString("firstName"),
                    jsonObject.optString("middleName"),
                    jsonObject.optString("lastName"),
                    jsonObject.optString("salutation"),
                    jsonObject.optString("suffix")
            );
        }
        catch (Throwable e) {
            throw new SMSSerializationException("Unexpected exception occurred while parsing a SMSSurgeon.", e);
        }
    }

}
