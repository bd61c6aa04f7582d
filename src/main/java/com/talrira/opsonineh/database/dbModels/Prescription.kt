package com.talrira.opsonineh.database.dbModels

/**
 * One row read from the prescriptions table, the prescription_drugs table, or both joined. Every
 * field is nullable, since each query fills only its own columns and a left join can leave the
 * drug columns null.
 */
class Prescription(
    val id: Int?,
    val name: String?,
    val phone: String?,
    val age: String?,
    val sex: String?,
    val cc: String?,
    val investigation: String?,
    val date: String?,
    val userID: String?,
    val advice: String?,
    val weight: String?,
    // The drug row's own iD; in a joined row id keeps the prescription id and this is not kept.
    iD: Int?,
    val prescriptionID: String?,
    val brandID: String?,
    val dose: String?,
    val duration: String?,
    val notes: String?,
    val brandName: String?,
    val genericName: String?,
    val strength: String?,
    val form: String?
) {

    /**
     * A single value: a date, a month label or a prescription id as text, all kept in date.
     */
    constructor(date: String?) : this(
        null, null, null, null, null, null, null, date, null, null, null,
        null, null, null, null, null, null, null, null, null, null
    )

    /**
     * A prescription row. md only tells this constructor apart from the drug row one.
     */
    constructor(
        id: Int?, name: String?, phone: String?, age: String?, sex: String?, cc: String?,
        investigation: String?, date: String?, userID: String?, advice: String?, weight: String?,
        md: String
    ) : this(
        id, name, phone, age, sex, cc, investigation, date, userID, advice, weight,
        null, null, null, null, null, null, null, null, null, null
    )

    /**
     * A drug row. Its iD is kept as id. md only tells this constructor apart from the others.
     */
    constructor(
        iD: Int?, prescriptionID: String?, brandID: String?, dose: String?, duration: String?,
        notes: String?, brandName: String?, genericName: String?, strength: String?, form: String?,
        md: String
    ) : this(
        iD, null, null, null, null, null, null, null, null, null, null,
        iD, prescriptionID, brandID, dose, duration, notes, brandName, genericName, strength, form
    )
}
