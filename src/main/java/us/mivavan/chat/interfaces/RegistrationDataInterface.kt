/*
 * Mutable holder for registration data: an integer account type, separate Google, Facebook and
 * Twitter ids, and personal details stored as strings.
 */
package us.mivavan.chat.interfaces

interface RegistrationDataInterface {

    var typeAccount: Int

    var googleId: String

    var facebookId: String

    var twitterId: String

    var name: String

    var surname: String

    var email: String

    var birthday: String
}
