// the browser functions that the site's pages call
function $(e) {
	return typeof e == 'string' ? document.getElementById(e) : e;
}
window.addEvent = function(type, f) {
	window.addEventListener(type, f);
};
// sets the element's HTML and runs the scripts in it
Element.prototype.set = function(what, html) {
	this.innerHTML = html;
	this.querySelectorAll('script').forEach(function(old) {
		var s = document.createElement('script');
		s.text = old.text;
		old.replaceWith(s);
	});
	return this;
};
Element.prototype.toQueryString = function() {
	return new URLSearchParams(new FormData(this)).toString();
};
// removes the element; c_ still finds the component it was in
Element.prototype.dispose = function() {
	this.component = c_(this);
	this.remove();
};
Element.prototype.ancestor = function(tag) {
	return this.parentNode.closest(tag);
};
// loads the URL into the element; without one the component reloads itself
Element.prototype.replace = function(url) {
	var e = this;
	fetch(url || e.getAttribute('data-url')).then(function(r) { return r.text(); }).then(function(t) {
		if (url)
			e.set('html', t);
		else {
			var d = document.createElement('div');
			d.set('html', t);
			e.replaceWith.apply(e, Array.from(d.childNodes));
		}
	});
};
function c_(e) {
	for (e = $(e); e; e = e.parentNode)
		if (e.component || (e.classList && e.classList.contains('db_component')))
			return e.component || e;
}
function Dialog(o) {
	var d = document.createElement('div');
	d.className = 'dialog';
	d.style.cssText = 'position:fixed;top:5%;left:10%;right:10%;max-height:90%;overflow:auto;background:#fff;border:1px solid #888;padding:10px;z-index:10;';
	d.innerHTML = '<div><b></b><a href="#" style="float:right">close</a></div><div></div>';
	d.firstChild.firstChild.textContent = o.title || '';
	d.firstChild.lastChild.onclick = function() { d.remove(); return false; };
	document.body.appendChild(d);
	if (o.url)
		d.lastChild.replace(o.url);
	else
		d.lastChild.textContent = o.text;
	this.element = d;
}
function dialog_alert(title, text) {
	return new Dialog({title: title, text: text});
}
// posts the enclosing form and hands the answer's text to the callback
function send_form(e, callback) {
	var f = $(e).closest('form');
	fetch(f.action, {method: 'POST', body: new URLSearchParams(new FormData(f))}).then(function(r) { return r.text(); }).then(callback);
}
function cb_set_all(form, c, checked) {
	form.querySelectorAll('input.' + c).forEach(function(cb) { cb.checked = checked; });
}
// a plain text area stands in for a rich text editor
function rich_text(id) {
}
function rich_text_remove(e) {
}
