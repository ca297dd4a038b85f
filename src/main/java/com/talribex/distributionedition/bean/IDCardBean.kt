/*
 * Holds the text fields and image paths of an ID card as nullable strings, so any field may be
 * missing. writeToParcel and the Parcel constructor carry all twelve fields in one shared order.
 * verifyPeople and verifyCountry check that two groups of text fields are filled in. verifyExpiry
 * compares expiryDate with today's date, and toList flattens the displayed fields for a list view.
 */
package com.talribex.distributionedition.bean

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import java.text.SimpleDateFormat
import java.util.Date

class IDCardBean() : Parcelable {
    var name: String? = null
    var idNumber: String? = null
    var address: String? = null
    var gender: String? = null
    var ethnic: String? = null
    var birthday: String? = null

    var signDate: String? = null
    var expiryDate: String? = null
    var issueAuthority: String? = null
    var peopleImagePath: String? = null
    var countryImagePath: String? = null
    var selfImagePath: String? = null

    /**
     * Reads the strings in exactly the order writeToParcel writes them; reordering either side
     * shifts every later value into the wrong property.
     */
    constructor(parcel: Parcel) : this() {
        name = parcel.readString()
        idNumber = parcel.readString()
        address = parcel.readString()
        gender = parcel.readString()
        ethnic = parcel.readString()
        birthday = parcel.readString()
        signDate = parcel.readString()
        expiryDate = parcel.readString()
        issueAuthority = parcel.readString()
        peopleImagePath = parcel.readString()
        countryImagePath = parcel.readString()
        selfImagePath = parcel.readString()
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Display order differs from field order (address comes after birthday), and the image paths
     * are left out.
     */
    fun toList(): List<String?> {
        val list = ArrayList<String?>()
        list.add(name)
        list.add(idNumber)
        list.add(gender)
        list.add(ethnic)
        list.add(birthday)

        list.add(address)

        list.add(issueAuthority)
        // String templates print null as "null", so a missing expiryDate yields "<signDate>-null"
        // instead of an empty part.
        list.add("$signDate-$expiryDate")
        return list
    }

    override fun toString(): String {
        return "IDCardBean(name=$name, idNumber=$idNumber, address=$address, gender=$gender, ethnic=$ethnic, birthday=$birthday, signDate=$signDate, expiryDate=$expiryDate, issueAuthority=$issueAuthority, peopleImagePath=$peopleImagePath, countryImagePath=$countryImagePath, selfImagePath=$selfImagePath)"
    }

    /**
     * Whitespace-only text counts as missing, the same as null.
     */
    fun verifyCountry(): Boolean {
        return !signDate.isNullOrBlank() && !expiryDate.isNullOrBlank() && !issueAuthority.isNullOrBlank()
    }

    // True when today's date (yyyyMMdd) is past the expiry date (stored as yyyy.MM.dd, dots dropped); false on any parse failure
    @SuppressLint("SimpleDateFormat")
    fun verifyExpiry(): Boolean {
        try {
            // The date is stored as yyyy.MM.dd (formatDateDots), so the dots go before parsing.
            val expiry = this.expiryDate!!.replace(".", "").toInt()
            // Both values are eight-digit yyyyMMdd numbers, so numeric order matches calendar
            // order.
            val today = SimpleDateFormat("yyyyMMdd").format(Date()).toInt()
            // The comparison is strict, so on the expiry day itself the card still counts as
            // valid.
            if (today > expiry)
                return true


        } catch (e: Exception) {
        }
        // Also reached after any exception, such as a null expiryDate hitting !!, so unreadable
        // dates count as not expired.
        return false
    }

    fun verifyPeople(): Boolean {
        // Only the six text fields are checked; the image paths are not.
        return !name.isNullOrBlank() && !idNumber.isNullOrBlank() && !address.isNullOrBlank() && !gender.isNullOrBlank() && !ethnic.isNullOrBlank() && !birthday.isNullOrBlank()

    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(idNumber)
        parcel.writeString(address)
        parcel.writeString(gender)
        parcel.writeString(ethnic)
        parcel.writeString(birthday)
        parcel.writeString(signDate)
        parcel.writeString(expiryDate)
        parcel.writeString(issueAuthority)
        parcel.writeString(peopleImagePath)
        parcel.writeString(countryImagePath)
        parcel.writeString(selfImagePath)
    }

    /**
     * Android looks up the static field named CREATOR, so the companion object must keep that
     * name.
     */
    companion object CREATOR : Parcelable.Creator<IDCardBean> {
        override fun createFromParcel(parcel: Parcel): IDCardBean {
            return IDCardBean(parcel)
        }

        override fun newArray(size: Int): Array<IDCardBean?> {
            return arrayOfNulls(size)
        }
    }
}
