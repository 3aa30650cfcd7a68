// Stand-in: java-keyring 1.0.4, the newest release served, has no PasswordNotFoundException, which RootEntropy
// catches. This small class of that name lets that catch compile and run; java-keyring 1.0.4 itself never throws
// it, and reports a missing item as a plain PasswordAccessException.
package com.github.javakeyring

class PasswordNotFoundException(message: String) : PasswordAccessException(message)
