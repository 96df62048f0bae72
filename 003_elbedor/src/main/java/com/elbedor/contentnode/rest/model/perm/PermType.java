package com.elbedor.contentnode.rest.model.perm;

/**
 * Permission types, each with the position of its bit in the permission string of a group on a type or instance
 */
public enum PermType {
	read(0), setperm(1), instantmessages(2), create(8), updatefolder(9), deletefolder(10), readitems(11), createitems(12),
	updateitems(13), deleteitems(14), importitems(15), linktemplates(16), readtemplates(17), updatetemplates(18),
	publishpages(19), createtemplates(20), deletetemplates(21), updateconstructs(22), updateinheritance(23), channelsync(24),
	viewform(25), createform(26), updateform(27), deleteform(28), publishform(29), modifycontent(30);

	/**
	 * Position of the bit in the permission string
	 */
	private final int bit;

	/**
	 * Create an instance
	 * @param bit position of the bit
	 */
	PermType(int bit) {
		this.bit = bit;
	}

	/**
	 * Get the position of the bit in the permission string
	 * @return bit position
	 */
	public int getBit() {
		return bit;
	}
}
