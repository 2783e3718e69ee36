/*
 * Keeps a static set of contact field names and one SQL text for finding contacts by a matched
 * data value; the class is final and has only static members.
 */
package com.syratec.db;

public final class VccDBQuery {
	public static enum FIELDNAMES 
	{
	    tenant_Id, id, spam_score, enterprise_score, name, first_name, last_name, email, gender, locale, influence_score, timezone,
	    location_name, birthday, bio, accounts, topics, modification_time, creation_time, number1, number2, number3, company,
	    street, street2, city, state, zip, country, avatar;
	}

	/**
	 * Matches rows of data_type 9 against the last ? and returns first_name, last_name and email
	 * rows sharing their crm_fk; both table-name ? mark the partition.
	 */
	public static final String VCC_CONTACT_BY_EMAIL_QUERY =
			"SELECT o.crm_fk, o.type, cfio.name, o.data " +
			" FROM crm_field_info cfii " +
			" INNER JOIN "+
			"\tpartition_?_crm_data i ON cfii.type = i.type "+
			" INNER JOIN "+ 
			" \tpartition_?_crm_data o ON i.crm_fk = o.crm_fk "+
			" INNER JOIN "+   
			" crm_field_info cfio ON cfio.type = o.type "+ 
			" WHERE (cfio.name='first_name' || cfio.name='last_name' || cfio.name='email') "+ 
			" AND cfii.data_type = 9 AND i.data = ?";

}
