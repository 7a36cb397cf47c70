/*
 * Event holding an integer code and an optional string value, both fixed once it is built. The
 * companion defines the codes for connection, registration, borrowing and user updates.
 */
package cn.calnovo.ty.event

class CarEvent(index: Int, value: String?) {

    companion object {
        val CONNECTED = 0x01
        val DISCONNECTED = 0x02
        val NEED_REG = 0x03
        val NEED_CONN = 0x04
        val LOGOUT = 0x05

        val REG_YS_SUC = 0x09
        /**
         * 0x10 is decimal 16, not 10.
         */
        val REG_YS_FAL = 0x10

        val B1 = 0xB1
        val B5 = 0xB5
        val BD = 0xBD

        /**
         * These four codes are var, not val, so their values can be reassigned at runtime.
         */
        var CAR_BORROW = 0x20
        var CAR_BORROW_AGREE = 0x21
        var CAR_BORROW_REFUSE = 0x22
        var CAR_UNBIND = 0x23

        val USER_UPDATE = 0x100
    }

    private var mIndex = 0
    private var mValue: String? = null

    init {
        this.mIndex = index
        this.mValue = value
    }

    fun getIndex() = mIndex
    fun getValue() = mValue
}
