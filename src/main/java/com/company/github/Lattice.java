/*
 * Declares an empty package-private class with no members.
 */
package com.company.github;

class Lattice {
}
